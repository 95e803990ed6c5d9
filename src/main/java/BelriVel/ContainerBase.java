/*
 * Collects written objects in memory. writeData appends bytes to a pending ContainerItem found by
 * name, and a flushing write moves that item to the completed list and raises onEvent. The
 * accessors come in pairs that call each other (newResult and createItem, getListeners and
 * pendingList, getBuffers and completedList, getHandlers and idleList), so a subclass supplies
 * each one by overriding one side of the pair. Config lookups pass from getConfigProperty to
 * checkProperty.
 */
package BelriVel;

import java.util.Vector;

/**
 * Base of the storage-container connections (provider 2 is Google Cloud Storage): credentials, config, and the objects
 * being written. There is no transport to a storage service: written objects are kept in the completed list.
 */
public abstract class ContainerBase<K, V, R extends ContainerItem> implements ContainerListener {
    protected boolean initialized;
    private String userAgent = "";
    private String accessKey = "";
    private String secretKey = "";

    public ContainerBase(Object listener, Object properties, int provider) {
        initialized = true;
    }

    protected R newResult() {
        return createItem();
    }

    protected R createItem() {
        return newResult();
    }

    protected Vector getListeners() {
        return pendingList();
    }

    protected Vector pendingList() {
        return getListeners();
    }

    protected Vector getBuffers() {
        return completedList();
    }

    protected Vector completedList() {
        return getBuffers();
    }

    protected Vector getHandlers() {
        return idleList();
    }

    protected Vector idleList() {
        return getHandlers();
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * Sets the user agent and both keys back to empty strings, which are their initial values.
     */
    public void resetState() {
        userAgent = accessKey = secretKey = "";
    }

    protected String getConfigProperty(ConfigProperty cp) throws ConfigException {
        return checkProperty(cp);
    }

    protected String checkProperty(ConfigProperty cp) throws ConfigException {
        // Rejects every name with code 202 unless a subclass overrides this method.
        throw new ConfigException(202, "Unknown config property name \"" + cp.getName() + "\".");
    }

    /** Appends length bytes of data at offset to the object name; flush completes it. */
    protected void writeData(String name, int offset, byte[] data, int length, boolean flush) {
        Vector pending = getListeners();
        R item = null;
        // The loop does not stop at a match, so when names are duplicated the last pending item is
        // used.
        for (int i = 0; i < pending.size(); i++)
            if (((R) pending.get(i)).name.equals(name))
                item = (R) pending.get(i);
        // A name that is not pending yet starts a new item from newResult.
        if (item == null) {
            item = newResult();
            item.name = name;
            pending.add(item);
        }
        item.data.write(data, offset, length);
        // Flushing takes the item out of the pending list, so a later write under the same name
        // starts a new object. The event reports the object's total size in bytes.
        if (flush) {
            pending.remove(item);
            getBuffers().add(item);
            onEvent(0, "Completed", "write", item.data.size(), name, "", "");
        }
    }

    public void onProgress(int current, int total, boolean[] cancel) {
    }

    public void onEvent(int code, String message, String type, long counter, String source, String target, String connectionName) {
    }
}
