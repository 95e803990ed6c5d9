/*
 * Fixed-capacity byte sink: write copies a slice of a caller's array in at the current position
 * and moves the position forward, and getData returns the backing array, including any unwritten
 * tail.
 */
package BelriVel;

public class BoundedBuffer {

    private byte[] data;

    private int position;

    @SuppressWarnings("unused")
    private Settings context;


    public BoundedBuffer(int capacity, Settings context) {
        this.data = new byte[capacity];
        this.position = 0;
        this.context = context;
    }


    public byte[] getData() {
        return this.data;
    }


    public int getPosition() {
        return this.position;
    }

    public int getCapacity() {
        return this.data.length;
    }


    public void write(byte[] buffer, int start, int length) throws Exception {
        // A write must fit in the remaining room. With capacity 10 and position 8, a 3-byte write
        // fails (11 > 10) and leaves data and position unchanged.
        if (getPosition() + length > getCapacity()) {
            throw new Exception("Buffer size is not enough.");
        }

        System.arraycopy(buffer, start, this.data, this.position, length);
        this.position += length;
    }

}
