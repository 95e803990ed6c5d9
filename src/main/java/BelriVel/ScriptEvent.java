package BelriVel;
public class ScriptEvent { public String name; public DataMap params, headers, fields; public int flags; public ServiceResolver target; public ScriptEvent(String n, DataMap p, DataMap h, DataMap f, ServiceResolver t){} }
