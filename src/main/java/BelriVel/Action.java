/*
 * Single unit of work: run() performs it and may throw any Exception.
 */
package BelriVel;

public interface Action
{
	public void run() throws Exception;
}
