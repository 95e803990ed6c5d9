/*
 * An interface that declares no methods.
 */
package BelriVel;

public interface Entry {
}
