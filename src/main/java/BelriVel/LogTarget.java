package BelriVel;

/** The owner of a FileLogger: it expands the owner's %variables% and is handed what is written. */
interface LogTarget {
    boolean appendVariable(StringBuffer result, String name);

    void write(String extension, byte[] bytes);
}
