package BelriVel;
public interface FileLocator { boolean exists(String path, String base) throws Exception; }
