/*
 * A Pair whose setType stores the number through setKind.
 */
package BelriVel;

public class ValuePair extends Pair {
    public ValuePair(Object key, Object value) {
        super(key, value);
    }

    public void setType(int type) {
        setKind(type);
    }
}
