package BelriVel;
public class NameUtils { public static String getPackageName(String p){return null;} public static String getSimpleName(String p){return null;} }
