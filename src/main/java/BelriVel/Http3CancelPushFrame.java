package BelriVel;

/** The HTTP/3 CANCEL_PUSH frame (type 3). */
class Http3CancelPushFrame extends TypedPacket {
    Http3CancelPushFrame() {
        type = 3;
    }
}
