/*
 * Single-value formatter that returns OsUtils.transformString of the value and ignores qualifiers.
 */
package BelriVel;

public class StringFunction
  extends SingleValueFormatter
  implements Function
{
  @Override
  public String format(String value, String[] qualifiers)
    throws EngineException
  {
    return OsUtils.transformString(value);
  }
}
