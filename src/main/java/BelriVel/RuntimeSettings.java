package BelriVel;
public class RuntimeSettings { public String config(String s){return null;} public void setMode(int m){} }
