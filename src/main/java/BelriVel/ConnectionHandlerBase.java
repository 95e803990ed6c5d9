/*
 * Keeps accepted sockets as sessions in a Hashtable keyed by id; subclasses build each session in
 * newSocket and release it in closeHandler. A repeated id replaces the stored session. isIdle is
 * true only while no session is stored, and shutdown empties the table after closing the sessions.
 */
package BelriVel;

import java.net.Socket;
import java.util.Hashtable;

/** Base of the relay handlers: the sessions of the accepted sockets, by id, and the handler's state. */
abstract class ConnectionHandlerBase {
    protected Object config;
    private Hashtable sessions = new Hashtable();
    private boolean keepAlive;
    private boolean autoReconnect;
    private boolean connected;
    private boolean running;
    private int bufferSize;
    private String host = "";

    /**
     * The server argument is not kept; only config is, for subclasses.
     */
    ConnectionHandlerBase(ConnectionServer server, Object config) {
        this.config = config;
    }

    protected abstract SocketSession newSocket(Socket socket, String id);

    protected abstract void closeHandler(Object handler);

    protected abstract void writeData(String id, byte[] data, boolean forceClose);

    protected abstract boolean isStreaming();

    protected abstract void fillFlags(String id, int port, boolean[] flags);

    /** Takes an accepted socket in as the session id. */
    public void accept(Socket socket, String id) {
        sessions.put(id, newSocket(socket, id));
    }

    protected Object findHandler(Object id) {
        return sessions.get(id);
    }

    public boolean isIdle() {
        return sessions.isEmpty();
    }

    /** Closes every session. */
    public void shutdown(boolean now, boolean notify) {
        // The now and notify flags do not change this: each session is closed in turn.
        for (Object session : sessions.values())
            closeHandler(session);
        sessions.clear();
    }

    protected void prepareConnection() {
        // Puts host back to its initial empty value.
        host = "";
    }

    protected void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt status the caught exception cleared, so code up the stack can
            // still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
