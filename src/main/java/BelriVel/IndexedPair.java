/*
 * A key/value pair that only sets kind 5 when it is constructed.
 */
package BelriVel;

public class IndexedPair extends PairBase {

    public IndexedPair(Object key, Object value) {
        super(key, value);
        setKind(5);
    }
}
