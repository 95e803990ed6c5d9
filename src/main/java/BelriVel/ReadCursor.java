/*
 * Declares no fields or methods, so its instances carry no state.
 */
package BelriVel;

public class ReadCursor {
}
