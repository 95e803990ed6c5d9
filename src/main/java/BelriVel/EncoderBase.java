/*
 * An empty class with no fields or methods of its own.
 */
package BelriVel;

public class EncoderBase {
}
