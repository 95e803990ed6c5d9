package BelriVel;

import java.util.Vector;

/** An HTTP/2 stream: the header fields it sends, on its session. */
class Http2Stream {
    public Vector headers = new Vector();
    private Http2Session session;

    Http2Stream(Http2Session session) {
        this.session = session;
    }

    public Http2Session getSession() {
        return session;
    }
}
