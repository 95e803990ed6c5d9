/*
 * Wraps a constant expression as a data source node that always reports itself constant; the same
 * expression serves as both value and type, getText passes a null argument, and clone copies the
 * wrapped expression.
 */
package BelriVel;

/**
 * A constant of a statement.
 */
public class LiteralNode extends DataSource implements SqlLiteral {
    private final ExprNode value;

    public LiteralNode(ExprNode value) {
        this.value = value;
    }

    @Override
    public ExprNode getValue() {
        return value;
    }

    public String getText() {
        return value.getText(null);
    }

    @Override
    public ExprNode getType() {
        return value;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public Object clone() {
        return new LiteralNode((ExprNode) value.clone());
    }
}
