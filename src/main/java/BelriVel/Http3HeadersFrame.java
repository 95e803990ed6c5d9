package BelriVel;

/** The HTTP/3 HEADERS frame (type 1). */
class Http3HeadersFrame extends TypedPacket {
    Http3HeadersFrame() {
        type = 1;
    }
}
