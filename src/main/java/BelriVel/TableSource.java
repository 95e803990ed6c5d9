package BelriVel;

/** The table a query reads, as the query translator reads it. */
public interface TableSource {
    /**
     * The name the translator reads the table by.
     */
    String getName();
}
