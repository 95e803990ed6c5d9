package BelriVel;
public class FunctionErrors { public static EngineException create(String fn, String msg, Object[] args){return null;} }
