package BelriVel;

/**
 * Receives status and progress notifications.
 */
public interface StatusCallback {
  /**
   * LocalViewCommand sends code 4096 with the kind of local view statement.
   */
  public void reportStatus(int aStatusCode, String aMessage);
  public void reportProgress(long aPosition, int aPerCent);
}
