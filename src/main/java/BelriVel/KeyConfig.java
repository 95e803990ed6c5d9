package BelriVel;
public class KeyConfig { public KeyConfig(String s){} public String get(String k){return null;} }
