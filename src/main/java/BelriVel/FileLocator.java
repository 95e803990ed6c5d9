package BelriVel;

/** Tells whether a script file exists. */
public interface FileLocator {

    boolean exists(String path, String base) throws Exception;
}
