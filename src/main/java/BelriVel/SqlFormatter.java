package BelriVel;

/**
 * How the parameters of a target database's statements are written: {0} stands for the parameter's name.
 */
public class SqlFormatter extends FormatSpec {

    /**
     * The pattern is handed to FormatSpec unchanged.
     */
    public SqlFormatter(String pattern) {
        super(pattern);
    }
}
