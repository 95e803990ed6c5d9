package BelriVel;

import java.util.StringTokenizer;

/** Splits a node path such as "a/b[2]/c[last()]" into its steps. */
public class PathTokenizer extends StringTokenizer {

    public PathTokenizer(String path) {
        super(path, "/");
    }
}
