package BelriVel;
public interface Command { void execute(ExecutionContext2 ctx) throws EngineException; }
