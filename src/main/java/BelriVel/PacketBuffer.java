/*
 * FrameBuffer subclass with an empty constructor and one that takes initial data.
 */
package BelriVel;

class PacketBuffer extends FrameBuffer {
    PacketBuffer() {
    }

    PacketBuffer(byte[] data) {
        super(data);
    }
}
