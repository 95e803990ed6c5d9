/*
 * Provider subtype that declares no members of its own.
 */
package BelriVel;

public interface ExtendedProvider extends Provider {
}
