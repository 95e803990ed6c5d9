package BelriVel;

/**
 * A MessageFrame whose payload holds a sequence number and a flag byte.
 */
class FramedPacket extends MessageFrame {
    private int sequence = 0;
    private int flags2 = 0;

    @Override
    public byte[] toBytes() {
        BinaryBuffer mw = new BinaryBuffer();

        mw.writeInt(sequence);
        mw.writeByte((byte) flags2);

        setType(2);
        setPayload(mw.toByteArray());

        return super.toBytes();
    }

    @Override
    public void fromBytes(byte[] data) {
        super.fromBytes(data);

        BinaryBuffer mr = new BinaryBuffer(getPayload());
        sequence = mr.readInt();
        flags2 = mr.readByte() & 0xff;
    }
}
