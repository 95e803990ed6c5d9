package BelriVel;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Holds the thread factory that starts the engine's worker threads. */
public class Threads {
    public static ThreadFactory factory = Executors.defaultThreadFactory();
}
