/*
 * Converts a non-null value to the Java numeric type matching the column's java.sql.Types code,
 * using ValueConverter. Null stays null, and any non-numeric type code throws.
 */
package BelriVel;

import java.math.BigDecimal;
import java.sql.Types;

class NumericCaster implements ValueCaster {
    private ValueConverter converter = new ValueConverter();
    private int sqlType;

    public NumericCaster(int sqlType) {
        this.sqlType = sqlType;
    }

    @Override
    public Object cast(Object value, ExecOptions ctx) throws Exception {
        if (value == null)
            return null;
        switch (this.sqlType) {
            case Types.NUMERIC : //When the columns Sql data type is defined as NUMERIC.
            case Types.DECIMAL : //When the columns Sql data type is defined as decimal.
                // NUMERIC and DECIMAL use a null default, whereas the integer and floating types
                // below default to zero.
                return this.converter.toDecimal(value, (BigDecimal) null);
            case Types.BIGINT : // INT64 TO BigInt
                return this.converter.toLong(value, 0L);
            case Types.INTEGER :
                return this.converter.toInt(value, 0);
            case Types.TINYINT :
                return this.converter.toByte(value, (byte) 0);
            case Types.FLOAT :
            case Types.DOUBLE :
                return this.converter.toDouble(value, (double) 0L);
            case Types.REAL :
                return this.converter.toFloat(value, (float) 0L);
            case Types.SMALLINT :
                return this.converter.toShort(value, (short) 0);
            default :
                // Reached for any type code outside the numeric cases listed above, whatever the
                // value holds; the message names the value's runtime class.
                throw new EngineException("NumericValueCast", "The column type() is not the same as the object type(" + value.getClass().getName() + ")");
        }

    }
}
