package BelriVel;

/** The properties of a connection under the name the folder query uses. */
public interface ConnectionSettings {
    String getValue(String name);
}
