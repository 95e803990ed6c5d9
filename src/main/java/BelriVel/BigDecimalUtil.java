/*
 * Parses text into a BigDecimal, returning the default for empty input, and formats BigDecimal
 * values through OsUtils.
 */
package BelriVel;

import java.math.BigDecimal;
import java.text.NumberFormat;

/*
 * This class is for BigDecimal related manipulations.
 */
class BigDecimalUtil {

    public static BigDecimal parseBigDecimal(String val, BigDecimal dftVal) throws CommandException {
        if (OsUtils.isEmpty(val)) {
            return dftVal;
        }
        try {
            return new BigDecimal(val);
        } catch (Exception ex) {
        }
        // This runs when plain decimal syntax fails: the default locale's number format parses a
        // leading number, so "12abc" gives 12.
        try {
            Number num = NumberFormat.getInstance().parse(val);
            return new BigDecimal(num.toString());
        } catch (Exception ex) {
        }
        throw new ValidationException("Error parsing BigDecimal value [" + val + "].");
    }

    public static String formatBigDecimal(BigDecimal val) {
        return OsUtils.formatDecimal(val);
    }
}
