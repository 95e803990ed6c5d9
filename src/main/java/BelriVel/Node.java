/*
 * Empty marker interface; it declares no methods at all.
 */
package BelriVel;

public interface Node {
}
