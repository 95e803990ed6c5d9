package BelriVel;

/** The HTTP/3 HEADERS frame (type 1). */
class FourPacket extends TypedPacket {
    FourPacket() {
        type = 1;
    }
}
