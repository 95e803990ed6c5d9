package BelriVel;
public class Features { public static boolean isEnabled(int f){return false;} }
