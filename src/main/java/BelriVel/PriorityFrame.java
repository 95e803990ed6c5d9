package BelriVel;

/**
 * The HTTP/2 PRIORITY frame: its payload holds the stream dependency and the weight.
 */
class PriorityFrame extends MessageFrame {
    private int streamDependency = 0;
    private int weight = 0;

    @Override
    public byte[] toBytes() {
        BinaryBuffer mw = new BinaryBuffer();

        mw.writeInt(streamDependency);
        // The weight takes one byte, and the cast keeps its low 8 bits.
        mw.writeByte((byte) weight);

        // Type 2 is PRIORITY in HTTP/2.
        setType(2);
        setPayload(mw.toByteArray());

        return super.toBytes();
    }

    @Override
    public void fromBytes(byte[] data) {
        super.fromBytes(data);

        BinaryBuffer mr = new BinaryBuffer(getPayload());
        streamDependency = mr.readInt();
        // The mask turns the signed byte back into 0..255, e.g. -1 becomes 255.
        weight = mr.readByte() & 0xff;
    }
}
