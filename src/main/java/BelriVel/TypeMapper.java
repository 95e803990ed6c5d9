/*
 * Maps an Edm type name to a column data type by exact, case-sensitive comparison; any name not
 * listed, including null, becomes STRING.
 */
package BelriVel;

/** Maps the OData (Edm) type of a property to the data type of its column. */
public class TypeMapper {

    public static DataTypes mapType(String edm) {
        // Null becomes an empty string so the equals checks below can run; it matches none of them
        // and falls to STRING.
        String t = edm == null ? "" : edm;
        if (t.equals("Edm.Int32") || t.equals("Edm.Int16") || t.equals("Edm.Byte"))
            return DataTypes.INT;
        if (t.equals("Edm.Int64"))
            return DataTypes.LONG;
        if (t.equals("Edm.Double") || t.equals("Edm.Single"))
            return DataTypes.DOUBLE;
        if (t.equals("Edm.Decimal"))
            return DataTypes.DECIMAL;
        if (t.equals("Edm.Boolean"))
            return DataTypes.BOOLEAN;
        if (t.equals("Edm.DateTimeOffset"))
            return DataTypes.DATETIME;
        if (t.equals("Edm.Date"))
            return DataTypes.DATE;
        if (t.equals("Edm.TimeOfDay"))
            return DataTypes.TIME;
        return DataTypes.STRING;
    }
}
