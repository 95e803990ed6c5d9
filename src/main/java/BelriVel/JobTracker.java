/*
 * Shared registry that creates a JobInfo the first time an id is asked for and returns that same
 * instance afterwards.
 */
package BelriVel;

import java.util.Hashtable;

/**
 * The jobs of caching and replication, by id.
 */
public class JobTracker {
    public static final JobTracker INSTANCE = new JobTracker();
    private final Hashtable<String, JobInfo> jobs = new Hashtable<String, JobInfo>();

    public synchronized JobInfo getJob(String id) {
        if (!jobs.containsKey(id))
            jobs.put(id, new JobInfo(id));
        return jobs.get(id);
    }
}
