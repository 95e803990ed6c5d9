/*
 * Returns the UTF-16 code of the first argument's first character as text, or "0" when it is
 * missing or empty.
 */
package BelriVel;

public class CharCodeFunction extends FunctionBase implements Function { 
  @Override
  public String evaluate(String[] args) throws OperationException {
    if(args.length > 0 && !StringUtil.isEmpty(args[0])) {
      char ch = args[0].charAt(0);
      return ((int) ch) + "";
    } 
    return "0";
  }
}
