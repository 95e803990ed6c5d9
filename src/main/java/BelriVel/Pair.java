package BelriVel;

/** Two values, with the kind of their pairing. */
public class Pair {
    public Object key;
    public Object value;
    public int kind;

    public Pair(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }
}
