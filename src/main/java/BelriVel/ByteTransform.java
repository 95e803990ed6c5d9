/*
 * Contract for a byte transformer that fills a new array or a caller's buffer and keeps running
 * counts of bytes read and written.
 */
package BelriVel;

public interface ByteTransform {

    boolean isFinished();
    
    int getBytesRead();
    
    int getBytesWritten();
       
    byte[] transform(byte[] compr, int offset, int length) throws Exception;
    
    int transform(byte[] compr, int offset, int length, byte[] buf, int offset2) throws Exception;
}
