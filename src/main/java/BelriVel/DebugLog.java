/*
 * Sends method-call traces to standard output when enabled and to an optional listener, with
 * formatArgs rendering the arguments.
 */
package BelriVel;

public class DebugLog
{
  private static LogListener listener = null;
  
  private static boolean enabled = false;
  
  public static void log(String methodName, Object[] args) {
    if (enabled) {
      System.out.println(String.format("%1$-30s, %2$s", new Object[] { methodName, formatArgs(args) }));
    }
    if (listener != null) {
      listener.onLog(methodName, args);
    }
  }
  
  /**
   * Gives "null" for a null array and "[]" for an empty one; otherwise it joins elements with ", "
   * as in [a, 1], and the loop exits through the return on the last element.
   */
  public static String formatArgs(Object[] args)
  {
    if (args == null)
      return "null";
    int iMax = args.length - 1;
    if (iMax == -1) {
      return "[]";
    }
    StringBuilder b = new StringBuilder();
    b.append('[');
    for (int i = 0;; i++) {
      b.append(args[i]);
      if (i == iMax)
        return b.append(']').toString();
      b.append(", ");
    }
  }
}
