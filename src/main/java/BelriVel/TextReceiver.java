package BelriVel;
public interface TextReceiver { void appendText(ExecutionContext2 ctx, DataMap text) throws EngineException; }
