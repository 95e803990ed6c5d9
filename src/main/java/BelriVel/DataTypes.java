package BelriVel;

/** The data types of the columns of a metadata reader, by the names of the table scripts' xs:type. */
public enum DataTypes {
    STRING, INT, LONG, DOUBLE, DECIMAL, BOOLEAN, DATETIME, DATE, TIME
}
