/*
 * Wraps a socket session and writes relayed bytes straight to the socket's output stream, closing
 * the session afterward when the caller asks.
 */
package BelriVel;

import java.io.IOException;
import java.net.Socket;

/** A session that writes the relayed bytes to its socket. */
class StreamSessionHandler extends SocketSession {
    private String id;

    StreamSessionHandler(ConnectionHandler handler, Socket socket, Object config, String id) {
        super(socket);
        this.id = id;
    }

    public Object getLock() {
        return this;
    }

    public void write(byte[] data, boolean close) {
        try {
            socket.getOutputStream().write(data);
        } catch (IOException e) {
            // An I/O failure leaves as an unchecked ConfigException, so the close step is skipped.
            throw new ConfigException(e);
        }
        if (close)
            close(true, false);
    }
}
