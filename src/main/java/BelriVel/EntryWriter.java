/*
 * An interface with no declared methods.
 */
package BelriVel;

public interface EntryWriter {
}
