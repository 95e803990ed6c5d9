/*
 * Logging callback that takes messages per named level or by a numeric level, plus begin and end
 * notifications.
 */
package BelriVel;

public interface LevelLogSink {
	public abstract void debug(String message);
	public abstract void info(String message);
	public abstract void log(int level, String message);
	public abstract void warning(String message);
	public abstract void error(String message);
	public abstract void begin();
	public abstract void end();
}
