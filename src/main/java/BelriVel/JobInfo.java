package BelriVel;

/**
 * A job of caching or replication, named in the log entries of its writes.
 */
public class JobInfo {
    private final String id;

    public JobInfo(String id) {
        this.id = id;
    }

    public String toString() {
        return "Job " + id;
    }
}
