/*
 * A package-private ByteAppender that adds no members of its own.
 */
package BelriVel;

class ByteBuilder extends ByteAppender {
}
