package BelriVel;

/**
 * A bare name in a statement: a column of the query's tables, or, where a value is expected by name, its text.
 */
public class Literal extends ColumnReference {

    public Literal(String name) {
        super(null, name, null);
    }

    @Override
    public Object clone() {
        Literal copy = new Literal(name);
        copy.copyFrom(this);
        return copy;
    }
}
