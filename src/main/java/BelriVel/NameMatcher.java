package BelriVel;

/** Compares column names as the tables do: ignoring case. */
public class NameMatcher {

    public static boolean matches(String a, String b) {
        return OsUtils.equalsIgnoreCase(a, b);
    }
}
