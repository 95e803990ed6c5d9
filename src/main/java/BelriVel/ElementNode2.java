package BelriVel;

public final class ElementNode2 extends ColumnSet implements DataNode {
	private final SourceTable parent;

	public ElementNode2(SourceTable parent) {
		this(null, false, parent);
	}

	public ElementNode2(String type, SourceTable parent) {
		this(type, true, parent);
	}

	public ElementNode2(String type, boolean map, SourceTable parent) {
		super(type, type, map);
		this.parent = parent;
	}

	@Override
	public DataSource getParent() {
		return parent;
	}

	@Override
	public Object clone() {
		ElementNode2 tmpnode = new ElementNode2(getName(), isMap(), parent);
		tmpnode.copyAttributes(this);
		return tmpnode;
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
