/*
 * ValuePair whose constructor sets its type to 5 after storing both values.
 */
package BelriVel;

public class TypedPair extends ValuePair {
    public TypedPair(Object o1, Object o2) {
        super(o1, o2);
        setType(5);
    }
}
