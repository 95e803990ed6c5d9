/*
 * Adds no members of its own to the progress-listener contract.
 */
package BelriVel;

public interface ExtendedOperation extends ProgressListener {

}
