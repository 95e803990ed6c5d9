package BelriVel;
public abstract class FunctionBase { public abstract String evaluate(String[] args) throws ProviderException;
 public String evaluate(String[] values, String[] args) throws EngineException { try { return evaluate(values); } catch (EngineException e) { throw e; } catch (ProviderException e) { throw new EngineException(e.getCode(), e.getMessage(), e); } } }
