/*
 * Formats a numeric string as US dollars, using the first argument as the fixed number of fraction
 * digits (default 2), so 1234.567 becomes $1,234.57.
 */
package BelriVel;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public class CurrencyFormatFunction extends SingleValueFormatter
  implements Function
{
  @Override
  public String format(String value, String[] args)
    throws ExchangeException
  {
    int decimals = 2;
    if ((args != null) && (args.length > 0)) {
      decimals = StringUtil.parseInt(args[0], 2);
    }
    BigDecimal numValue = BigDecimalUtil.parseBigDecimal(value, BigDecimal.ZERO);

    NumberFormat fmt = NumberFormat.getCurrencyInstance(Locale.US);
    // A negative count keeps the currency format's own fraction digits.
    if (decimals >= 0)
    {
      fmt.setMaximumFractionDigits(decimals);
      fmt.setMinimumFractionDigits(decimals);
    }
    return fmt.format(numValue);
  }
}
