/*
 * Converts loosely typed values to Java numbers and casts JDBC column values. The instance to*
 * methods return the default for null, take boxed integral types directly, and otherwise parse the
 * value's trimmed text. The short and byte versions go through toLong and throw
 * ArithmeticException when the result does not fit. The static helpers pass numeric JDBC types to
 * NumericCaster, wrap bytes as a Blob and read a Blob as a stream.
 */
package BelriVel;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Blob;
import java.sql.Types;

/**
 * Converts values to numbers (numbers converted, text parsed, null gives the default), and casts the values of
 * the driver's result sets.
 */
public class ValueConverter {

    public ValueConverter() {
    }

    public BigDecimal toDecimal(Object value, BigDecimal dflt) {
        if (value == null)
            return dflt;
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
            return BigDecimal.valueOf(((Number) value).longValue());
        // Any other value, such as a Double or a String, goes through its trimmed text; text that
        // is not a number makes the BigDecimal constructor throw NumberFormatException.
        return new BigDecimal(value.toString().trim());
    }

    public long toLong(Object value, long dflt) {
        if (value == null)
            return dflt;
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        // The fraction is cut toward zero, so "7.9" gives 7 and "-7.9" gives -7; longValueExact
        // throws ArithmeticException when the result exceeds the long range. value is non-null
        // here, so the null default is never used.
        return toDecimal(value, null).setScale(0, RoundingMode.DOWN).longValueExact();
    }

    public int toInt(Object value, int dflt) {
        // Null gives dflt without calling toLong; Math.toIntExact throws ArithmeticException past
        // the int range, as for 3000000000.
        return value == null ? dflt : Math.toIntExact(toLong(value, dflt));
    }

    public short toShort(Object value, short dflt) {
        long n = toLong(value, dflt);
        // Casting to short and back changes only an out-of-range number: 40000 casts to -25536, so
        // the comparison fails and the exception names SMALLINT.
        if (n != (short) n)
            throw new ArithmeticException("The value " + value + " is out of the range of SMALLINT.");
        return (short) n;
    }

    public byte toByte(Object value, byte dflt) {
        long n = toLong(value, dflt);
        // The same round-trip test for bytes: 300 casts to 44 and is rejected, while -128 to 127
        // pass unchanged.
        if (n != (byte) n)
            throw new ArithmeticException("The value " + value + " is out of the range of TINYINT.");
        return (byte) n;
    }

    public double toDouble(Object value, double dflt) {
        if (value == null)
            return dflt;
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        // Any Number converts directly; other values are parsed from their trimmed text, and a
        // malformed string throws NumberFormatException.
        return Double.parseDouble(value.toString().trim());
    }

    public float toFloat(Object value, float dflt) {
        if (value == null)
            return dflt;
        if (value instanceof Number)
            return ((Number) value).floatValue();
        return Float.parseFloat(value.toString().trim());
    }

    /**
     * The value as the Java type of a column of that numeric JDBC type; a value of another type as it is.
     */
    public static Object castToColumn(Object value, int sqlType) throws Exception {
        // Only these nine numeric JDBC types are cast, each with new default ExecOptions;
        // character, date and all other types fall to default and come back unchanged.
        switch (sqlType) {
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return new NumericCaster(sqlType).cast(value, new ExecOptions());
            default:
                return value;
        }
    }

    public static Blob toBlob(byte[] bytes) {
        return bytes == null ? null : new ByteArrayBlob(bytes);
    }

    public static InputStream toBinaryStream(Blob blob) throws Exception {
        return (InputStream) new BlobBinaryStreamCast().cast(blob, new ExecOptions());
    }
}
