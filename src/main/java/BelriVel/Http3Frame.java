/*
 * Marker type for HTTP/3 frames, adding nothing to RecordBase.
 */
package BelriVel;

public interface Http3Frame extends RecordBase {
    
}
