/*
 * Both methods pass straight through to BigDecimalUtil, so their parsing defaults, errors and
 * output format are exactly those of that class.
 */
package BelriVel;

import java.math.BigDecimal;

/**
 * BigDecimalUtil under the name some formatters use.
 */
public class DecimalValues {

    public static BigDecimal parseBigDecimal(String s, BigDecimal dftVal) throws CommandException {
        return BigDecimalUtil.parseBigDecimal(s, dftVal);
    }

    public static String formatBigDecimal(BigDecimal b) {
        return BigDecimalUtil.formatBigDecimal(b);
    }
}
