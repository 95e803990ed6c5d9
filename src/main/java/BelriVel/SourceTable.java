package BelriVel;

/**
 * A table used as a value of an expression.
 */
public class SourceTable extends DataSource {

    @Override
    public Object clone() {
        return new SourceTable();
    }
}
