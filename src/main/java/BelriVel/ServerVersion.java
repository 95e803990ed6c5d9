package BelriVel;

/**
 * The version of a target database server.
 */
public class ServerVersion extends ServerInfo {

    public ServerVersion(int major, int minor) {
        super(major, minor);
    }
}
