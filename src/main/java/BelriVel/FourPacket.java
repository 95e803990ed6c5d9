package BelriVel;

/** The HTTP/3 HEADERS frame (type 1). */
class FourPacket extends TypedPacket {
    FourPacket() {
        timestamp = 1;
    }
}
