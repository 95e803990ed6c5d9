package BelriVel;
public class FeatureFlags { public static boolean isEnabled(int f){return false;} public static ExecutionContext2.Settings copySettings(ExecutionContext2.Settings s){return s;} }
