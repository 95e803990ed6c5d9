package BelriVel;
public class NumericHelper { public static boolean tryParse(String s, double[] out){return false;} public static void reportInvalid(String fn, String v) throws ProviderException {} public static void reportNegative(String fn, String v) throws ProviderException {} }
