/*
 * Callback interface for reporting progress, verbosity-tagged messages and warnings, and
 * severity-tagged results carrying a code and class name, plus detail text, a list of details, or
 * a binary blob with its size and type.
 */
package BelriVel;

public abstract interface EventSink extends BaseEventSink
{
  public abstract void reportProgress(String message, int current, String total);

  public abstract void reportMessage(int verbosity, String message);

  public abstract void reportWarning(int verbosity, String warning);

  public abstract void reportCode(int severity, String code, String message, String className);

  public abstract void reportDetail(int severity, String code, String message, String detail, String className);

  public abstract void reportList(int severity, String code, String message, String className, String[] details);

  public abstract void reportBlob(int severity, String code, String message, String className, long size, int blobType, byte[] blobData);
}
