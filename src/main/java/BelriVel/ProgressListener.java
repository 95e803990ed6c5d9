/*
 * Receives status messages with a code, and progress as bytes transferred and rows affected.
 */
package BelriVel;

public interface ProgressListener {

  public void reportStatus(int code, String message);   

  public void reportProgress(long bytesTransferred, int rowsAffected);  
  
}
