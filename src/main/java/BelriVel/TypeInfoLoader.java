/*
 * Supplies the dialect's list of SQL type descriptions to BaseDialect through loadTypeInfo. Each
 * description is a SqlTypeInfo holding a name, type code, precision, CREATE format and default
 * settings. After the fixed entries, it reads the type names from the connection's driver metadata
 * and adds a UUID entry only when the driver lists one. A static helper checks whether a driver
 * name looks like a Salesforce driver.
 */
package BelriVel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
   A class for information about ETL supported type information.
*/
public class TypeInfoLoader extends BaseDialect {

   /**
      The constructor.
      @param config The connection config to setup.
   */
   public TypeInfoLoader (ConnectionProperties config) {
      super(config);
   }

   @Override
   protected Vector loadTypeInfo() throws SQLException {
      Vector v = new Vector();

      SqlTypeInfo sti = new SqlTypeInfo();

      sti.typeName = "VARCHAR";
      sti.dataType = Types.VARCHAR;
      // Precision is 131072 (128 * 1024). createFormat has one {0} slot, matching the single
      // createParams name "length".
      sti.precision = 128 * 1024;
      sti.createFormat = "VARCHAR({0})";
      sti.createParams = "length";
      sti.localTypeName = sti.typeName;
      sti.fixedPrecisionScale = false;
      sti.preferred = true;
      sti.defaultPrecision = null;
      sti.defaultScale = null;
      v.add(sti);
 
      sti = new SqlTypeInfo();
      sti.typeName = "CHAR";
      sti.dataType = Types.CHAR;
      // CHAR is capped at 255, while VARCHAR allows 131072, and both take a length.
      sti.precision = 255;
      sti.createFormat = "CHAR({0})";
      sti.createParams = "length";
      sti.localTypeName = sti.typeName;
      sti.fixedPrecisionScale = false;
      sti.preferred = true;
      sti.defaultPrecision = null;
      sti.defaultScale = null;
      v.add(sti);
 
      sti = new SqlTypeInfo();
      sti.typeName = "BIT";
      // BIT is described with the BOOLEAN type code, not Types.BIT.
      sti.dataType = Types.BOOLEAN;
      sti.precision = 1;
      sti.createFormat = sti.typeName;
      sti.createParams = null;
      sti.localTypeName = sti.typeName;
      // Numeric and temporal entries have fixed precision and scale; only the two character types
      // and UUID do not.
      sti.fixedPrecisionScale = true;
      sti.preferred = true;
      sti.defaultPrecision = null;
      sti.defaultScale = null;
      v.add(sti);

      sti = new SqlTypeInfo();
      sti.typeName = "BIGINT";
      sti.dataType = Types.BIGINT;
      sti.precision = 19;
      sti.createFormat = sti.typeName;
      sti.createParams = null;
      sti.localTypeName = sti.typeName;
      sti.fixedPrecisionScale = true;
      sti.preferred = true;
      sti.defaultPrecision = null;
      sti.defaultScale = null;
      v.add(sti);
 
      sti = new SqlTypeInfo();
      sti.typeName = "INTEGER";
      sti.dataType = Types.INTEGER;
      sti.precision = 10;
      sti.createFormat = sti.typeName;
      sti.createParams = null;
      sti.localTypeName = sti.typeName;
      sti.fixedPrecisionScale = true;
      sti.preferred = true;
      sti.defaultPrecision = null;
      sti.defaultScale = null;
      v.add(sti);

      sti = new SqlTypeInfo();
      sti.typeName = "SMALLINT";
      sti.dataType = Types.SMALLINT;
      sti.precision = 5;
      sti.createFormat = sti.typeName;
      sti.createParams = null;
      sti.localTypeName = sti.typeName;
      sti.fixedPrecisionScale = true;
      sti.preferred = true;
      sti.defaultPrecision = null;
      sti.defaultScale = null;
      v.add(sti);
 
      sti = new SqlTypeInfo();
      sti.typeName = "FLOAT";
      sti.dataType = Types.FLOAT;
      sti.precision = 24;
      sti.createFormat = sti.typeName;
      sti.createParams = null;
      sti.localTypeName = sti.typeName;
      sti.fixedPrecisionScale = true;
      sti.preferred = true;
      sti.defaultPrecision = null;
      sti.defaultScale = null;
      v.add(sti);
 
      sti = new SqlTypeInfo();
      sti.typeName = "DOUBLE";
      sti.dataType = Types.DOUBLE;
      sti.precision = 53;
      sti.createFormat = sti.typeName;
      sti.createParams = null;
      sti.localTypeName = sti.typeName;
      sti.fixedPrecisionScale = true;
      sti.preferred = true;
      sti.defaultPrecision = null;
      sti.defaultScale = null;
      v.add(sti);
 
      sti = new SqlTypeInfo();
      sti.typeName = "DECIMAL";
      sti.dataType = Types.DECIMAL;
      sti.precision = 18;
      // DECIMAL has two slots, precision and scale, which default to "18" and "0" and give
      // DECIMAL(18,0) when unset. It is the only fixed entry not marked preferred.
      sti.createFormat = "DECIMAL({0},{1})";
      sti.createParams = "precision, scale";
      sti.localTypeName = sti.typeName;
      sti.fixedPrecisionScale = true;
      sti.preferred = false;
      sti.defaultPrecision = "18";
      sti.defaultScale = "0";
      v.add(sti);
 
      sti = new SqlTypeInfo();
      sti.typeName = "DATE";
      sti.dataType = Types.DATE;
      sti.precision = 3;
      sti.createFormat = sti.typeName;
      sti.createParams = null;
      sti.localTypeName = sti.typeName;
      sti.fixedPrecisionScale = true;
      sti.preferred = true;
      sti.defaultPrecision = null;
      sti.defaultScale = null;
      v.add(sti);
 
      sti = new SqlTypeInfo();
      sti.typeName = "TIME";
      sti.dataType = Types.TIME;
      sti.precision = 5;
      sti.createFormat = sti.typeName;
      sti.createParams = null;
      sti.localTypeName = sti.typeName;
      sti.fixedPrecisionScale = true;
      sti.preferred = true;
      sti.defaultPrecision = null;
      sti.defaultScale = null;
      v.add(sti);
 
      sti = new SqlTypeInfo();
      sti.typeName = "TIMESTAMP";
      // TIMESTAMP uses its own dataType code and keeps the standard code separately in jdbcType.
      // Its local name is TIMESTAMP_TZ rather than the type name.
      sti.dataType = 132184;
      sti.jdbcType = Types.TIMESTAMP;
      sti.precision = 8;
      sti.createFormat = sti.typeName;
      sti.createParams = null;
      sti.localTypeName = "TIMESTAMP_TZ";
      sti.fixedPrecisionScale = true;
      sti.preferred = true;
      sti.defaultPrecision = null;
      sti.defaultScale = null;
      v.add(sti);

      ResultSet rs = null;

      // If the metadata cannot be read, the fixed list is returned without a UUID entry.
      try {
       rs = connection.getMetaData().getTypeInfo();
      }
      catch (Exception e) {
        return v;
      }

      List typeNames = new ArrayList();

      if (rs != null) {
        while (rs.next()) {
          // Names are upper-cased, so the UUID check matches whatever case the driver uses.
          typeNames.add(rs.getString("TYPE_NAME").toUpperCase());
        }
        rs.close();
      } 

      // UUID is only offered when the driver reports it
      if (typeNames.contains("UUID")) {
        sti = new SqlTypeInfo();
        sti.typeName = "UUID";
        // Like TIMESTAMP, UUID has its own dataType code, but here jdbcType is not set.
        sti.dataType = 66647;
        sti.precision = 16;
        sti.createFormat = sti.typeName;
        sti.createParams = null;
        sti.localTypeName = sti.typeName;
        sti.fixedPrecisionScale = false;
        sti.preferred = false;
        sti.defaultPrecision = null;
        sti.defaultScale = null;
        v.add(sti);
      }
      return v;
   }

   /**
      Gets whether the JDBC provider is SalesForce.
   */
   public static boolean isSalesforceDriver(String driverName) {
      // True when the driver name contains "salesforce" as StringUtil.contains judges it, for
      // example a name containing cdata.jdbc.salesforce. An empty name gives false.
      return (!StringUtil.isEmpty(driverName)) &&
             (StringUtil.contains(driverName, "salesforce") ||
             StringUtil.contains(driverName, "cdata.jdbc.salesforce.SalesforceDriver"));
   }
}
