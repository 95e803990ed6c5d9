package BelriVel;

/**
 * Provides an interface for objects that listen for status events.
 */
public interface StatusListener
{
  /**
   * Callbacks for status, request, message, coded log and byte events.
   */
  void onStatus(int type, String status);
  void onRequest(String type, String url, String headers, String[] request);
  void onMessage(String message);
  void logCode(int code, String message);
  void logBytes(String key, byte[] bytes);
}
