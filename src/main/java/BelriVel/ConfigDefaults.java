package BelriVel;
public class ConfigDefaults { public static String get(String k){return null;} }
