/*
 * Declares an empty interface, a type with no methods to implement.
 */
package BelriVel;

public interface FrameSpec {
}
