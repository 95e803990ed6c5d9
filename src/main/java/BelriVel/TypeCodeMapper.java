package BelriVel;

// Maps the JDBC codes of TINYINT (-6), SMALLINT (5), INTEGER (4) and BIGINT (-5) to vendor codes and back.
public class TypeCodeMapper {
    public static int toVendorType(int javaType) {
        switch (javaType) {
        case -6:
            return 5000;
        case -5:
            return 5003;
        case 4:
            return 5002;
        case 5:
            return 5001;
        }
        return javaType;
    }

    public static int toStandardType(int vendorType) {
        switch (vendorType) {
        case 5000:
            return -6;
        case 5001:
            return 5;
        case 5002:
            return 4;
        case 5003:
            return -5;
        }
        return vendorType;
    }
}
