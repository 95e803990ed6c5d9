/*
 * Mutable statement parameter: the name is fixed at construction, while the value and SQL type can
 * change; the type stays VARCHAR until setDataType is called.
 */
package BelriVel;

/**
 * A statement parameter: its name, value and SQL data type.
 */
public class NamedParam {
    private String name;
    private Object value;
    private int dataType = java.sql.Types.VARCHAR;

    public NamedParam(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getDataType() {
        return this.dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }
}
