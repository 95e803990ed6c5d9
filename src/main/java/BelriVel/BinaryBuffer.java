/*
 * Adds nothing to FrameBuffer but two package-private constructors, one empty and one over the
 * given bytes.
 */
package BelriVel;

class BinaryBuffer extends FrameBuffer {
    BinaryBuffer() {
    }

    BinaryBuffer(byte[] data) {
        super(data);
    }
}
