package BelriVel;

/** The HTTP/3 SETTINGS frame (type 4). */
class Http3SettingsFrame extends TypedPacket {
    Http3SettingsFrame() {
        type = 4;
    }
}
