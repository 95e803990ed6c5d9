/*
 * Query body that unions a left and a right body under a UnionMode. The constructor and setRight
 * gather each side's parameter references into the inherited references list. Table lookup,
 * filters, columns and the primary table all go to the left side only, while visit walks left and
 * then right. clone deep-copies the entries and both sides.
 */
package BelriVel;

public class UnionQuery extends QueryBody {
    private ExprList<ExprEntry> entries = new ExprList<>();
    private UnionMode mode;
    private QueryBody left;
    private QueryBody right;

    public void setMode(UnionMode val) {
        this.mode = val;
    }

    public UnionMode getMode() {
        return this.mode;
    }

    /**
     * Each call appends the new side's references without removing those of an earlier right side.
     */
    public void setRight(QueryBody val) {
        this.right = val;
        if (this.right != null && this.right.getReferences() != null) {
            for (ParameterReference ref: this.right.getReferences()) {
                this.references.add(ref);
            }
        }
    }

    public QueryBody getLeft() {
        return this.left;
    }

    public QueryBody getRight() {
        return this.right;
    }

    public UnionQuery(final QueryBody left, final ParserContext context) {
        super(context);
        this.left = left;
        if (this.left != null && this.left.getReferences() != null) {
            for (ParameterReference ref: this.left.getReferences()) {
                this.references.add(ref);
            }
        }

    }

    @Override
    public void visit(final AstVisitor visitor) throws Exception {
        if (this.left != null) {
            this.left.visit(visitor);
        }
        if (this.right != null) {
            this.right.visit(visitor);
        }
    }

    @Override
    public Query findTable(final String identifier) {
        // Requires a non-null left side, like the other left-delegating members.
        return this.left.findTable(identifier);
    }

    @Override
    public ExprList<Filter> getFilters() {
        return this.getLeft().getFilters();
    }

    @Override
    public ExprList<ColumnSet> getColumns() {
        return this.left.getColumns();
    }

    @Override
    public void setColumns(final ExprList<ColumnSet> val) {
        this.getLeft().setColumns(val);
    }

    @Override
    public void setEntries(final ExprList<ExprEntry> val) {
        this.entries = val;
    }

    @Override
    public ExprList<ExprEntry> getEntries() {
        // A null list yields a fresh empty list that is not stored, so additions to it are lost.
        if (this.entries == null) {
            return new ExprList<>();
        }
        return this.entries;
    }

    @Override
    public Query getPrimaryTable() {
        return this.left.getPrimaryTable();
    }

    @Override
    public Object clone() {
        // Null left and context give an empty shell, and copyFrom then fills every field.
        UnionQuery union = new UnionQuery(null, null);

        union.copyFrom(this);
        return union;
    }

    @Override
    protected void copyFrom(final RecordSource source) {
        super.copyFrom(source);
        UnionQuery union = (UnionQuery)source;
        // Entries and both sides are cloned, so changes to the copy do not reach the original's
        // subtrees.
        this.entries = (union.entries == null) ? null : (ExprList<ExprEntry>)union.entries.clone();
        this.mode = union.mode;
        this.left = (union.left == null) ? null : (QueryBody)union.left.clone();
        this.right = (union.right == null) ? null : (QueryBody)union.right.clone();
    }
}
