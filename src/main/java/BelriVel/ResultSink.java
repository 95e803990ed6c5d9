/*
 * Subtype of ResultHandler that declares no members of its own.
 */
package BelriVel;

public interface ResultSink extends ResultHandler {
}
