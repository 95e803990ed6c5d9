/*
 * Holds one SQL value as three final fields: a kind, a JDBC Types code and a Java value. Text is
 * parsed by its kind and the code follows from the kind; a code with an object gives the kind from
 * the code; of() types a Java object by its class. Shared constants serve the common NULL, empty,
 * true and false values. equals and hashCode compare values rather than kinds, and numbers compare
 * by their double value.
 */
package BelriVel;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * A typed SQL value: its kind, its JDBC type code and its Java value.
 */
public class ExprNode implements CloneableNode {
    private static final ExprNode NULL_VALUE = new ExprNode(DataType.NULL, null);
    private static final ExprNode EMPTY = new ExprNode(DataType.STRING, "");
    /**
     * Same kind and value as NULL_VALUE but a separate instance; equals treats the two as equal.
     */
    private static final ExprNode STUB = new ExprNode(DataType.NULL, null);
    /**
     * Code OTHER skips typeOf's null check, so this value has kind STRING yet isNull is true.
     */
    private static final ExprNode VARIANT = new ExprNode(Types.OTHER, null, null);
    /**
     * Built through text parsing, so the value is Boolean.TRUE with code BOOLEAN.
     */
    private static final ExprNode TRUE = new ExprNode(DataType.BOOLEAN, "true");
    private static final ExprNode FALSE = new ExprNode(DataType.BOOLEAN, "false");

    private final DataType type;
    private final int code;
    private final Object value;

    public ExprNode(DataType type, String text) {
        this(type, text, Locale.ROOT);
    }

    public ExprNode(DataType type, String text, Locale locale) {
        // Null text forces kind NULL, whatever kind is asked for.
        this.type = text == null ? DataType.NULL : type;
        switch (this.type) {
        case NUMBER:
            // Unparsable numbers throw NumberFormatException from Double.valueOf.
            this.value = parseNumber(text.trim());
            break;
        case BOOLEAN:
            // Only "true" in any case or "1" count as true; "yes" gives false.
            this.value = Boolean.valueOf("true".equalsIgnoreCase(text.trim()) || "1".equals(text.trim()));
            break;
        case DATE:
            // Needs the JDBC escape form yyyy-mm-dd hh:mm:ss[.f...]; other text throws
            // IllegalArgumentException.
            this.value = Timestamp.valueOf(text.trim());
            break;
        case NULL:
            this.value = null;
            break;
        default:
            this.value = text;
        }
        this.code = codeOf(this.type, this.value);
    }

    public ExprNode(int sqlType, Object value, Object unused) {
        this.code = sqlType;
        this.value = value;
        this.type = typeOf(sqlType, value);
    }

    /**
     * The value of a Java object, typed by its class.
     */
    public static ExprNode of(Object value) {
        if (value == null)
            return NULL_VALUE;
        if (value instanceof ExprNode)
            return (ExprNode) value;
        // Plain java.util.Date values become Timestamp, so every date is kind DATE with code
        // TIMESTAMP.
        if (value instanceof java.util.Date && !(value instanceof Timestamp))
            value = new Timestamp(((java.util.Date) value).getTime());
        DataType t = value instanceof Number ? DataType.NUMBER : value instanceof Boolean ? DataType.BOOLEAN
                : value instanceof Timestamp ? DataType.DATE : value instanceof byte[] ? DataType.BINARY : DataType.STRING;
        // Text-kind objects are stored as toString, so a Character 'c' becomes "c".
        return new ExprNode(codeOf(t, value), t == DataType.STRING ? value.toString() : value, null);
    }

    private static Object parseNumber(String text) {
        try {
            long l = Long.parseLong(text);
            // "42" gives Integer, "3000000000" gives Long because it fails the int round trip, and
            // "1.5" fails Long and gives Double.
            return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
        } catch (NumberFormatException ex) {
            return Double.valueOf(text);
        }
    }

    private static int codeOf(DataType type, Object value) {
        switch (type) {
        case NUMBER:
            // Integer, Short and Byte map to INTEGER; any other Number outside Long and
            // BigDecimal, such as Float, maps to DOUBLE.
            return value instanceof Integer || value instanceof Short || value instanceof Byte ? Types.INTEGER
                    : value instanceof Long ? Types.BIGINT : value instanceof BigDecimal ? Types.DECIMAL : Types.DOUBLE;
        case BOOLEAN:
            return Types.BOOLEAN;
        case DATE:
            return Types.TIMESTAMP;
        case BINARY:
            return Types.VARBINARY;
        case NULL:
            return Types.NULL;
        default:
            return Types.VARCHAR;
        }
    }

    private static DataType typeOf(int code, Object value) {
        if (value == null && code != Types.OTHER)
            return DataType.NULL;
        switch (code) {
        case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL:
        case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
            return DataType.NUMBER;
        case Types.BIT: case Types.BOOLEAN:
            return DataType.BOOLEAN;
        case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
            return DataType.DATE;
        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
            return DataType.BINARY;
        // Codes not listed, such as VARCHAR or CLOB, give kind STRING.
        default:
            return DataType.STRING;
        }
    }

    public static ExprNode nullValue() {
        return NULL_VALUE;
    }

    public static ExprNode nullNode() {
        return NULL_VALUE;
    }

    public static ExprNode getNullValue() {
        return NULL_VALUE;
    }

    public static ExprNode getEmpty() {
        return EMPTY;
    }

    public static ExprNode emptyNode() {
        return EMPTY;
    }

    public static ExprNode empty() {
        return EMPTY;
    }

    public static ExprNode getStub() {
        return STUB;
    }

    public static ExprNode variant() {
        return VARIANT;
    }

    public static ExprNode trueNode() {
        return TRUE;
    }

    public static ExprNode falseNode() {
        return FALSE;
    }

    public DataType getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public Object getObject() {
        return value;
    }

    public boolean isNull() {
        return value == null;
    }

    public String getText(String defaultValue) {
        if (value == null)
            return defaultValue;
        if (value instanceof Timestamp) {
            Timestamp ts = (Timestamp) value;
            // A Timestamp with zero nanoseconds loses the trailing ".0" that toString would add.
            return ts.getNanos() == 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ts) : ts.toString();
        }
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).toPlainString();
        if (value instanceof byte[])
            return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
        return value.toString();
    }

    public String asString(String defaultValue) {
        return getText(defaultValue);
    }

    public int toInt(int defaultValue) {
        if (value instanceof Number)
            return ((Number) value).intValue();
        try {
            // Text is parsed as a double and truncated, so "12.7" gives 12; null or non-numeric
            // text gives the default.
            return value == null ? defaultValue : (int) Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * True for a true boolean, a non-zero number or the text 'true'; null for NULL.
     */
    public Boolean toBoolean() {
        if (value == null)
            return null;
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return Boolean.valueOf(((Number) value).doubleValue() != 0);
        // Text such as "1" also counts as true, while any other text, "yes" included, gives false.
        return Boolean.valueOf("true".equalsIgnoreCase(getText("").trim()) || "1".equals(getText("").trim()));
    }

    @Override
    public Object clone() {
        // Hands back the same instance instead of a copy.
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExprNode))
            return false;
        ExprNode other = (ExprNode) o;
        if (value == null || other.value == null)
            return value == other.value;
        if (value instanceof Number && other.value instanceof Number)
            return ((Number) value).doubleValue() == ((Number) other.value).doubleValue();
        if (value instanceof byte[] && other.value instanceof byte[])
            return Arrays.equals((byte[]) value, (byte[]) other.value);
        return getText("").equals(other.getText(""));
    }

    @Override
    public int hashCode() {
        if (value instanceof Number)
            return Double.valueOf(((Number) value).doubleValue()).hashCode();
        return value == null ? 0 : getText("").hashCode();
    }

    @Override
    public String toString() {
        return getText("NULL");
    }

    public Object getData() {
        return getObject();
    }
}
