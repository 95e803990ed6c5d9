/*
 * Splits SQL text into tokens once, in the constructor, and then serves them through a cursor.
 * tokenize scans left to right, skipping whitespace and comments and emitting strings, numbers,
 * quoted identifiers, parameters, words and operators, then appends one End token. The cursor
 * methods peek, next and setPosition read that list by index and stop at the End token, so callers
 * can keep peeking at the end without bounds checks.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.List;

/**
 * The SQL tokenizer: it splits a statement into tokens as its QuerySyntax says and reads them one at a time.
 */
public class SqlTokenizer {
    private final String sql;
    private final QuerySyntax syntax;
    /**
     * Filled completely by the constructor; its last entry is the End token, which the cursor
     * methods use as their stop.
     */
    private final List<SqlToken> tokens = new ArrayList<SqlToken>();
    /**
     * Index of the current token; next and setPosition never move it past the End token.
     */
    private int index = 0;

    public SqlTokenizer(String sql) {
        this(sql, QuerySyntax.DEFAULT);
    }

    public SqlTokenizer(String sql, QuerySyntax syntax) {
        // A null statement is read as empty text, which yields only the End token at position 0.
        this.sql = sql == null ? "" : sql;
        this.syntax = syntax == null ? QuerySyntax.DEFAULT : syntax;
        tokenize();
    }

    private boolean isQuote(char c) {
        for (char q : syntax.getQuoteChars())
            if (q == c)
                return true;
        return false;
    }

    private boolean isEscape(char c) {
        for (char e : syntax.getEscapeChars())
            if (e == c)
                return true;
        return false;
    }

    /**
     * The branch order decides how a character is read: comments first, then strings (a configured
     * quote, or an encoding prefix right before one), numbers, bracket, double-quote or backtick
     * identifiers, parameters, words and finally operators; so a double quote that is also a
     * configured quote char starts a string, not an identifier.
     */
    private void tokenize() {
        int i = 0, n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                // A line comment runs up to the newline but not past it; the newline is then
                // skipped as whitespace.
                while (i < n && sql.charAt(i) != '\n')
                    i++;
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                // An unclosed block comment swallows the rest of the text.
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
            } else if (isQuote(c)) {
                i = readString(i, i);
            } else if (stringPrefix(i) > 0) {
                // For N'abc' the prefix N has length 1, so reading starts at the quote while the
                // token keeps the position of N.
                i = readString(i, i + stringPrefix(i));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
                int start = i;
                while (i < n && Character.isDigit(sql.charAt(i)))
                    i++;
                if (i < n && sql.charAt(i) == '.')
                    for (i++; i < n && Character.isDigit(sql.charAt(i)); i++)
                        ;
                // The exponent is taken only when a digit follows e, or a sign and then a digit:
                // 1.5e-3 becomes one token, while in 2e the number ends at 2 and e is read next as
                // a word.
                if (i + 1 < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')
                        && (Character.isDigit(sql.charAt(i + 1)) || (i + 2 < n && (sql.charAt(i + 1) == '-' || sql.charAt(i + 1) == '+') && Character.isDigit(sql.charAt(i + 2)))))
                    for (i += 2; i < n && Character.isDigit(sql.charAt(i)); i++)
                        ;
                tokens.add(new SqlToken(sql.substring(start, i), TokenType.Number, start));
            } else if (c == '[' || c == '"' || c == '`') {
                // Brackets close with ], the others with the same character; a doubled closer
                // inside stands for one, so [a]]b] yields the identifier a]b without its brackets.
                char close = c == '[' ? ']' : c;
                StringBuilder sb = new StringBuilder();
                int start = i++;
                for (; i < n; i++) {
                    if (sql.charAt(i) == close) {
                        if (i + 1 < n && sql.charAt(i + 1) == close) {
                            sb.append(close);
                            i++;
                        } else
                            break;
                    } else
                        sb.append(sql.charAt(i));
                }
                tokens.add(new SqlToken(sb.toString(), TokenType.QuotedIdentifier, start));
                // Steps past the closer; an unclosed identifier ends at the end of the text.
                i++;
            } else if (isParameterPrefix(c)) {
                // The prefix character stays part of the token's text, e.g. @id.
                int start = i++;
                while (i < n && isWordChar(sql.charAt(i)))
                    i++;
                tokens.add(new SqlToken(sql.substring(start, i), TokenType.Parameter, start));
            } else if (isWordChar(c)) {
                int start = i;
                while (i < n && isWordChar(sql.charAt(i)))
                    i++;
                tokens.add(new SqlToken(sql.substring(start, i), TokenType.Identifier, start));
            } else {
                // Only the listed two-character operators are joined; any other character, such as
                // a comma or a lone parenthesis, becomes a one-character operator.
                int len = 1;
                if (i + 1 < n) {
                    String two = sql.substring(i, i + 2);
                    if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("||") || two.equals("=="))
                        len = 2;
                }
                tokens.add(new SqlToken(sql.substring(i, i + len), TokenType.Operator, i));
                i += len;
            }
        }
        // The End token has null text and the text's length as its position.
        tokens.add(new SqlToken(null, TokenType.End, n));
    }

    private boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    private boolean isParameterPrefix(char c) {
        // Only the first character of each configured prefix is compared.
        for (String p : syntax.getParameterPrefixes())
            if (p.charAt(0) == c)
                return true;
        return false;
    }

    // The length of an encoding prefix such as N or _utf8 directly before a quote at i, or 0.
    private int stringPrefix(int i) {
        // The prefix matches ignoring case, must be followed directly by a quote, and must not
        // follow a word character.
        for (String s : syntax.getEncodingSuffixes())
            if (sql.regionMatches(true, i, s, 0, s.length()) && i + s.length() < sql.length() && isQuote(sql.charAt(i + s.length()))
                    && (i == 0 || !isWordChar(sql.charAt(i - 1))))
                return s.length();
        return 0;
    }

    private int readString(int start, int i) {
        // start is where the token is placed (the prefix, if any); i is the opening quote, and
        // only the same character closes the string.
        char quote = sql.charAt(i++);
        StringBuilder sb = new StringBuilder();
        int n = sql.length();
        for (; ; i++) {
            // An unclosed string keeps what was read, adds an operator token "'" at the end of the
            // text and ends the scan.
            if (i >= n) {
                tokens.add(new SqlToken(sb.toString(), TokenType.String, start));
                tokens.add(new SqlToken("'", TokenType.Operator, n));
                return n;
            }
            char c = sql.charAt(i);
            // An escape character makes the next character literal, even a quote; an escape as the
            // very last character is read as an ordinary character.
            if (isEscape(c) && i + 1 < n) {
                sb.append(sql.charAt(++i));
            } else if (c == quote) {
                // A doubled quote stands for one quote, so 'it''s' yields it's.
                if (i + 1 < n && sql.charAt(i + 1) == quote) {
                    sb.append(quote);
                    i++;
                } else
                    break;
            } else
                sb.append(c);
        }
        tokens.add(new SqlToken(sb.toString(), TokenType.String, start));
        // Returns the index just after the closing quote.
        return i + 1;
    }

    /**
     * True when all tokens have been read.
     */
    public boolean isAtEnd() {
        return tokens.get(index).isEnd();
    }

    public SqlToken peek() {
        return tokens.get(index);
    }

    /**
     * Positions past the end repeat the End token, so peek(3) on the last real token gives that
     * token and End twice.
     */
    public SqlToken[] peek(int count) {
        SqlToken[] items = new SqlToken[count];
        for (int i = 0; i < count; i++)
            items[i] = tokens.get(Math.min(index + i, tokens.size() - 1));
        return items;
    }

    public SqlToken next() {
        SqlToken t = tokens.get(index);
        // Once End is reached, next keeps returning it without advancing.
        if (!t.isEnd())
            index++;
        return t;
    }

    public Exception findError(String message) {
        return ErrorFactory.create(ErrorCategory.SQL, message);
    }

    public void expect(String keyword) throws Exception {
        // On a mismatch throws an SQL error naming what was found, "end of statement" for the End
        // token; on a match the token is consumed.
        if (!peek().matches(keyword))
            throw findError(SqlMessages.format("Expected [{0}] but found [{1}].", new Object[] { keyword, describe(peek()) }));
        index++;
    }

    static String describe(Token t) {
        return t.isEnd() ? "end of statement" : t.text;
    }

    public int getPosition() {
        return tokens.get(index).position;
    }

    public int getLength() {
        return sql.length();
    }

    /**
     * Moves to the first token starting at or after offset, or to End when there is none; an
     * offset inside a token lands on the following one.
     */
    public void setPosition(int offset) {
        index = 0;
        while (index < tokens.size() - 1 && tokens.get(index).position < offset)
            index++;
    }

    public SqlToken getCurrent() {
        return tokens.get(index);
    }

    public String getText() {
        return tokens.get(index).text;
    }

    public String getSql() {
        return sql;
    }

    public void reset() {
        index = 0;
    }

    /**
     * A value as an SQL literal.
     */
    public static String formatValue(ExprNode value, EvaluationContext state) {
        // A null node or SQL null renders as NULL, numbers and booleans as their text unquoted,
        // anything else quoted with inner single quotes doubled, so O'Neil becomes 'O''Neil'.
        if (value == null || value.isNull())
            return "NULL";
        if (value.getType() == DataType.NUMBER || value.getType() == DataType.BOOLEAN)
            return value.getText("");
        return "'" + value.getText("").replace("'", "''") + "'";
    }
}
