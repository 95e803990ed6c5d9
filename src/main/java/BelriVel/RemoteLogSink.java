package BelriVel;

import java.util.ArrayList;

/** Sends log entries to a log script: it queues them as events for an EventDispatcher thread started on demand. */
public class RemoteLogSink {
    private final RsbEngine engine;
    private final ArrayList<ScriptEvent> queue = new ArrayList<ScriptEvent>();
    private EventDispatcher dispatcher;
    private Thread thread;

    public RemoteLogSink(RsbEngine engine) {
        this.engine = engine;
    }

    /**
     * Queues a run of the script with the entry as its input, and starts the dispatcher if it is not running.
     */
    public synchronized void send(String script, DataMap entry, ServiceResolver resolver) {
        // The queue has its own lock because the dispatcher thread takes entries from it.
        synchronized (queue) {
            queue.add(new ScriptEvent(script, entry, null, null, resolver));
            // Wakes the dispatcher if it is waiting on the queue.
            QueueUtils.signal(queue);
        }
        // A dispatcher starts on the first send, after close, or once the thread has ended. It
        // gets the same queue, so entries already queued are kept.
        if (thread == null || !thread.isAlive()) {
            dispatcher = new EventDispatcher(engine, queue);
            thread = new Thread(dispatcher, "RemoteLogSink");
            // A daemon thread never keeps the JVM running.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Stops the dispatcher; a later send starts a new one.
     */
    public synchronized void close() {
        if (dispatcher != null) {
            // Only flags the dispatcher and does not wait for it to finish.
            dispatcher.stopped = true;
        }
        dispatcher = null;
        thread = null;
    }
}
