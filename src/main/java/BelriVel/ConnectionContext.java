package BelriVel;
public interface ConnectionContext { ExecutionContext2 getCommand(); }
