package BelriVel;

/** A row of values read by name. */
public interface ResultRow {
    String get(String name);
}
