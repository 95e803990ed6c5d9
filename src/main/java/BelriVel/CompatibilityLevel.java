package BelriVel;
public class CompatibilityLevel { public static boolean isEnabled(int f){return false;} }
