package BelriVel;

/**
 * A column named in a statement, optionally with the value set to it.
 */
public class ColumnNode extends ColumnExpression {

    public ColumnNode(String name) {
        super(name);
    }

    /**
     * Pairs the column with the parameter that supplies its value.
     */
    public ColumnNode(String name, ParameterReference value) {
        super(name, value);
    }
}
