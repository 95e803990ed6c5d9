/*
 * Declares an empty interface with no methods.
 */
package BelriVel;

public interface BaseStreamWriter {
}
