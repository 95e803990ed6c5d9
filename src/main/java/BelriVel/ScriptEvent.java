package BelriVel;

/** A script to run in the background: its name, its input, headers and fields, and the resolver of its operations. */
public class ScriptEvent {
    public String name;
    public DataMap params;
    public DataMap headers;
    public DataMap fields;
    public int flags;
    public ServiceResolver target;

    public ScriptEvent(String name, DataMap params, DataMap headers, DataMap fields, ServiceResolver target) {
        this.name = name;
        this.params = params;
        this.headers = headers;
        this.fields = fields;
        this.target = target;
    }
}
