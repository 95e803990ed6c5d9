/*
 * Adds nothing to FrameBuffer but two package-private constructors, one empty and one over the
 * given bytes.
 */
package BelriVel;

class ByteStream extends FrameBuffer {
    ByteStream() {
    }

    ByteStream(byte[] data) {
        super(data);
    }
}
