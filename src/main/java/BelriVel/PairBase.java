/*
 * Pair subclass that adds nothing beyond a public constructor.
 */
package BelriVel;

public class PairBase extends Pair {
    public PairBase(Object key, Object value) {
        super(key, value);
    }
}
