package BelriVel;

/** The HTTP/3 SETTINGS frame (type 4). */
class ThreePacket extends TypedPacket {
    ThreePacket() {
        timestamp = 4;
    }
}
