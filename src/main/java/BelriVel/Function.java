package BelriVel;
public interface Function {
 default String evaluate(String[] values, String[] args) throws EngineException { return formatValues(values, args); }
 default String formatValues(String[] values, String[] args) throws EngineException { throw new EngineException("rsb:formatter", "Not implemented."); } }
