/*
 * An empty interface that declares no methods for implementers.
 */
package BelriVel;

public interface ContainerKey {
}
