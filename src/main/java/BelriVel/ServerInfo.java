package BelriVel;

/**
 * The version of a database server.
 */
public class ServerInfo {
    public int major;
    public int minor;

    public ServerInfo(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }
}
