package BelriVel;
public class NumberParser { public static boolean tryParse(String s, double[] out){return false;} public static void invalidArgument(String fn, String v) throws EngineException {} }
