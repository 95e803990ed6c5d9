/*
 * Adds no members to ProgressListener; it is a separate type its implementers share.
 */
package BelriVel;

public interface MarkerInterface extends ProgressListener {
}
