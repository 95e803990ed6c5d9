package BelriVel;

public abstract class QuerySyntax {

    /**
     * DefaultSyntax overrides nothing, so DEFAULT uses the base rules below.
     */
    public static final QuerySyntax DEFAULT = new DefaultSyntax();

    /**
     * Escape signals the next char is part of the literal, and not part of the
     * escaped text. By default this is the backslash character
     */
    public char[] getEscapeChars() {
        // Each call returns a new array.
        return new char[] { '\\' };
    }

    /**
     * Determines the quote chars used to quote string/binary literals.
     */
    public char[] getQuoteChars() {
        return new char[] { '\'' };
    }

    /**
     * Possible encoding suffixes on quoted literals.
     */
    public String[] getEncodingSuffixes() {
        return new String[] { "_latin1", "_utf8", "N"};
    }

    /**
     * Determines the prefixes for a parameter marker. By default, parameter
     * markers are prefixed with ? or @
     */
    public String[] getParameterPrefixes() {
        return new String[] { "?", "@" };
    }

    /**
     * Returns the set of canonicalized operator chars. By default
     * returns the set: { '!', '<', '=', '>', '*', ',', '+', '-', '%', '/', '|',
     * '&' }
     */
    public String getOperatorChars() {
        return "!<=>*,+-%/|&";
    }
    
    public ColumnType parseType(TypeSpec typeStr) throws Exception {
      // Every type spec maps to ColumnType.DEFAULT unless a subclass overrides this method.
      return ColumnType.DEFAULT;        
    }    
    
    static final class DefaultSyntax extends QuerySyntax {}
}
