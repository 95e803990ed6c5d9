/*
 * Translates integer type codes between the JDBC constants and a vendor numbering from 5000 to
 * 5003, so the two methods undo each other on those four codes.
 */
package BelriVel;

import java.sql.Types;

// Maps the JDBC codes of TINYINT (-6), SMALLINT (5), INTEGER (4) and BIGINT (-5) to vendor codes and back.
public class TypeCodeMapper {
    /**
     * For example, Types.BIGINT (-5) gives 5003, and toStandardType(5003) gives -5 back.
     */
    public static int toVendorType(int javaType) {
        switch (javaType) {
        case Types.TINYINT:
            return 5000;
        case Types.BIGINT:
            return 5003;
        case Types.INTEGER:
            return 5002;
        case Types.SMALLINT:
            return 5001;
        }
        // Any other code, vendor or standard, passes through unchanged.
        return javaType;
    }

    public static int toStandardType(int vendorType) {
        switch (vendorType) {
        case 5000:
            return Types.TINYINT;
        case 5001:
            return Types.SMALLINT;
        case 5002:
            return Types.INTEGER;
        case 5003:
            return Types.BIGINT;
        }
        return vendorType;
    }
}
