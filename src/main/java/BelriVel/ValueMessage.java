package BelriVel;

class ValueMessage extends MessageFrame {
    private int value = 0;

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public byte[] toBytes() {
        PacketBuffer bb = new PacketBuffer();
        bb.writeInt(value);

        setType(3);
        setPayload(bb.toByteArray());
        return super.toBytes();
    }

    @Override
    public void fromBytes(byte[] packetData) {
        super.fromBytes(packetData);

        PacketBuffer bb = new PacketBuffer(getPayload());
        value = bb.readInt();
    }
}
