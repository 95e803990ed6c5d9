package BelriVel;

import java.math.BigDecimal;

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
            case 2 : //When the columns Sql data type is defined as NUMERIC.
            case 3 : //When the columns Sql data type is defined as decimal.
                return this.converter.toDecimal(value, (BigDecimal) null);
            case -5 : // INT64 TO BigInt
                return this.converter.toLong(value, 0L);
            case 4 :
                return this.converter.toInt(value, 0);
            case -6 :
                return this.converter.toByte(value, (byte) 0);
            case 6 :
            case 8 :
                return this.converter.toDouble(value, (double) 0L);
            case 7 :
                return this.converter.toFloat(value, (float) 0L);
            case 5 :
                return this.converter.toShort(value, (short) 0);
            default :
                throw new EngineException("NumericValueCast", "The column type() is not the same as the object type(" + value.getClass().getName() + ")");
        }

    }
}
