package BelriVel;

/** Turns a script path such as "a/b/Name.rsb" into the parts of a class name, "a.b" and "Name". */
public class NameUtils {

    public static String getPackageName(String p) {
        String path = p.replace('\\', '/');
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash).replaceAll("^/+", "").replace('/', '.');
    }

    public static String getSimpleName(String p) {
        String path = p.replace('\\', '/');
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
