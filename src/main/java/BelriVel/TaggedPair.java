/*
 * A Pair whose kind is set to 4 once the key and value are stored.
 */
package BelriVel;

public class TaggedPair extends Pair {

    public TaggedPair(Object key, Object value) {
        super(key, value);
        setKind(4);
    }
}
