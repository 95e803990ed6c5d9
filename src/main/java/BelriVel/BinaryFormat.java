package BelriVel;

/** How binary attribute values are shown: GUIDs and SIDs as text, for a protocol version. */
public class BinaryFormat {
    private int version;
    private boolean guidFormat;
    private boolean sidFormat;

    public BinaryFormat(int version, boolean guidFormat, boolean sidFormat) {
        this.version = version;
        this.guidFormat = guidFormat;
        this.sidFormat = sidFormat;
    }

    public int getVersion() {
        return version;
    }

    public boolean isGuidFormat() {
        return guidFormat;
    }

    public boolean isSidFormat() {
        return sidFormat;
    }

    public byte[] encode(String text) {
        return ByteUtils.toBytes(text);
    }
}
