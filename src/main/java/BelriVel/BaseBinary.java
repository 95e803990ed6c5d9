package BelriVel;

/** Base of the value objects that can be copied and carry an encoding. */
public class BaseBinary implements Cloneable {
    public static final byte[] DEFAULT_BUFFER = Bytes.EMPTY;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getEncoding() {
        return "ISO-8859-1";
    }
}
