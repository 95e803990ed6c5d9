package BelriVel;

/**
 * A data type of a target database: its name, its JDBC code (typeCode or dataType; the standard code it stands for
 * in sqlDataType, baseType or jdbcType) and how a column of it is declared (createFormat, {0} and {1} standing for
 * the precision and the scale).
 */
public class SqlTypeInfo {
    public String typeName;
    public String localTypeName;
    public String createFormat;
    public String createParams;
    public int typeCode;
    public int dataType;
    public int sqlDataType;
    public int baseType;
    public int jdbcType;
    public int precision;
    public int flags;
    public boolean caseSensitive;
    public boolean nullable;
    public boolean preferred;
    public boolean mappable;
    public boolean fixedPrecisionScale;
    public String maxScale;
    public String minScale;
    public String maxPrecision;
    public String minPrecision;
    public String defaultPrecision;
    public String defaultScale;

    public int code() {
        return typeCode != 0 ? typeCode : dataType;
    }

    public int standardCode() {
        return sqlDataType != 0 ? sqlDataType : baseType != 0 ? baseType : jdbcType != 0 ? jdbcType : code();
    }
}
