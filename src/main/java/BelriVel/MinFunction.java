/*
 * Returns the smallest of the values as a formatted decimal. Entries are parsed with zero as the
 * fallback, so [5, x, 3] gives 0, and an empty array gives 0.
 */
package BelriVel;

import java.math.BigDecimal;

public class MinFunction implements Function
{
  @Override
public String evaluate(String[] values, String[] args) throws ExchangeException
  {
    BigDecimal minValue = BigDecimal.ZERO;
    for (int i = 0; i < values.length; i++) {
      BigDecimal bigdecimal = BigDecimalUtil.parseBigDecimal(values[i], BigDecimal.ZERO);
      if (i == 0)
        minValue = bigdecimal;
      else {
        minValue = minValue.min(bigdecimal);
      }
    }
    return BigDecimalUtil.formatBigDecimal(minValue);
  }
}
