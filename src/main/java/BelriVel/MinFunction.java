package BelriVel;

import java.math.BigDecimal;

public class MinFunction implements Function
{
  @Override
public String evaluate(String[] columnIndales, String[] args) throws ExchangeException
  {
    BigDecimal minValue = BigDecimal.ZERO;
    for (int i = 0; i < columnIndales.length; i++) {
      BigDecimal bigdecimal = BigDecimalUtil.parseBigDecimal(columnIndales[i], BigDecimal.ZERO);
      if (i == 0)
        minValue = bigdecimal;
      else {
        minValue = minValue.min(bigdecimal);
      }
    }
    return BigDecimalUtil.formatBigDecimal(minValue);
  }
}
