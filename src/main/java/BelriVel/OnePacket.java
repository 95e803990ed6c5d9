package BelriVel;

/** The HTTP/3 CANCEL_PUSH frame (type 3). */
class OnePacket extends TypedPacket {
    OnePacket() {
        type = 3;
    }
}
