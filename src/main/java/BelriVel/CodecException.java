/*
 * A checked exception type that declares no members beyond those of Exception.
 */
package BelriVel;

public class CodecException extends Exception {
}
