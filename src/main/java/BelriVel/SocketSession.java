/*
 * Wraps a connected socket; close closes it, and an IOException from closing is ignored.
 */
package BelriVel;

import java.io.IOException;
import java.net.Socket;

/** A connected socket of a handler. */
public class SocketSession {
    protected Socket socket;

    public SocketSession(Socket socket) {
        this.socket = socket;
    }

    public void close(boolean now, boolean notify) {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
