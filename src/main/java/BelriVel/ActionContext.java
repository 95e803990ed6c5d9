package BelriVel;
public interface ActionContext { RecordSet getInput(); void execute(String op, RecordSet in, int flags, RecordSet headers, RecordSet fields) throws CodedException; }
