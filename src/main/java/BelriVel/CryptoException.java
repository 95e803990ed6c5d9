/*
 * A checked exception with no constructors, fields or messages of its own.
 */
package BelriVel;

public class CryptoException extends Exception {
}
