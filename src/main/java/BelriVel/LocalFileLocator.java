package BelriVel;
public class LocalFileLocator implements FileLocator { public LocalFileLocator(Object o){} public boolean exists(String p, String b){return false;} }
