/*
 * A leaf column belonging to a source table: it accepts no child names, is not a container and
 * defaults to an empty expression.
 */
package BelriVel;

public final class TableColumnNode extends ColumnSet implements DataNode {
	private final SourceTable parent;

	public TableColumnNode(SourceTable parent) {
		// Without a name the map flag is false; the named constructor passes true.
		this(null, false, parent);
	}

	public TableColumnNode(String name, SourceTable parent) {
		this(name, true, parent);
	}

	public TableColumnNode(String name, boolean map, SourceTable parent) {
		super(name, name, map);
		this.parent = parent;
	}

	@Override
	public DataSource getParent() {
		return parent;
	}

	@Override
	public Object clone() {
		// The copy shares the same parent table and then takes this node's attributes.
		TableColumnNode copy = new TableColumnNode(getName(), isMap(), parent);
		copy.copyAttributes(this);
		return copy;
	}

	@Override
	public boolean accepts(String name) {
		return false;
	}

	@Override
	public boolean isContainer() {
		return false;
	}

	@Override
	public ExprNode createDefaultValue() {
		return ExprNode.emptyNode();
	}
}
