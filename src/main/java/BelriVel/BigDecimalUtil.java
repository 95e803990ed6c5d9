package BelriVel;

import java.math.BigDecimal;
import java.text.NumberFormat;

/*
 * This class is for BigDecimal related manipulations.
 */
class BigDecimalUtil {

    public static BigDecimal parseBigDecimal(String val, BigDecimal dftVal) throws CommandException {
        BigDecimal rval = dftVal;
        if (OsUtils.isEmpty(val)) {
            return rval;
        }
        try {
            rval = new BigDecimal(val);
            return rval;
        } catch (Exception ex) {
        }
        try {
            Number num = NumberFormat.getInstance().parse(val);
            rval = new BigDecimal(num.toString());
            return rval;
        } catch (Exception ex) {
        }
        throw new ValidationException("Error parsing BigDecimal value [" + val + "].");
    }

    public static String formatBigDecimal(BigDecimal val) {
        return OsUtils.formatDecimal(val);
    }
}
