/*
 * Frame of type 3 whose payload is a single int error code. toBytes writes the code, sets the type
 * and payload, then lets the base class serialize. fromBytes reads the code back.
 */
package BelriVel;

class RstStreamFrame extends MessageFrame {
    private int errorCode = 0;

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public byte[] toBytes() {
        PacketBuffer bb = new PacketBuffer();
        bb.writeInt(errorCode);

        setType(3);
        setPayload(bb.toByteArray());
        return super.toBytes();
    }

    @Override
    public void fromBytes(byte[] packetData) {
        super.fromBytes(packetData);

        PacketBuffer bb = new PacketBuffer(getPayload());
        errorCode = bb.readInt();
    }
}
