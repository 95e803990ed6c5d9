/*
 * Marker interface with no members for items awaiting handling.
 */
package BelriVel;

public interface PendingItem {
}
