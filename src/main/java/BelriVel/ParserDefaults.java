package BelriVel;

/** Defaults of the script parser. */
public class ParserDefaults {
    public static String defaultEncoding = "UTF-8";
}
