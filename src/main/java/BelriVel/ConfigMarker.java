/*
 * Empty marker interface; implementing it only tags a type.
 */
package BelriVel;

public interface ConfigMarker {
}
