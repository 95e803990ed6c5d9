/*
 * Callbacks through which a connection reports coded messages, plain messages, warnings, info,
 * debug and trace text, plus begin and end notifications.
 */
package BelriVel;

public interface ConnectionEvents {
	public void reportCodeMessage(int type, String message);
	public void reportMessage(String message);
	public void reportWarning(String message);
	public void reportInfo(String message);
	public void reportDebug(String message);
	public void reportTrace(String message);
	public void begin ();
	public void end();
}
