/*
 * Syntax error for an rsb:continue element placed outside an enum or call.
 */
package BelriVel;

public class ContinueException extends SyntaxException {
   public ContinueException(ElementNode element) {
      super("rsb:continue", "rsb:continue can only be used within a enum or call", element);
   }
}
