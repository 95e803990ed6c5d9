/*
 * A SELECT query node in a query AST. It holds the sources, select columns, fields, tables, joins,
 * WHERE and HAVING expressions, and the distinct and select-all flags. The first entry of tables
 * is the primary table. Each constructor, setTables and setPrimaryTable set primaryTable to that
 * first entry and rebuild joins from it with QueryHelper.collectJoins. accept walks the node and
 * its children for a visitor. findTable resolves a name across the tables, preferring an alias
 * match to a name match. clone copies the child lists and expressions and rebuilds the joins for
 * the copy.
 */
package BelriVel;

import java.util.Iterator;

public class SelectQuery extends QueryBody {
	private NodeList<SourceNode> sources;
	/**
	 * These lists start empty, but constructors, setters and copyFrom can set them to null, which
	 * is why accept and the other readers check for null.
	 */
	private NodeList<SelectColumn> columns = new NodeList<SelectColumn>();
	private NodeList<AbstractField> fields = new NodeList<AbstractField>();
	private NodeList<Query> tables = new NodeList<Query>();
	private NodeList<JoinClause> joins = new NodeList<JoinClause>();
	private ExpressionNode where;
	private ExpressionNode having;
	private boolean distinct = false;
	private boolean selectAll = false;

	public SelectQuery(QueryBatch batch) {
		super(batch);
	}

	public SelectQuery(QueryBatch batch, int rel) {
		super(batch);
		relationType = rel;
	}

	/**
	 * tables.get(0) becomes the primary table, so callers must pass at least one table.
	 */
	public SelectQuery(NodeList<SourceNode> sources, ExpressionNode having, ExpressionNode where, NodeList<SelectColumn> columns,
			NodeList<AbstractField> fields, boolean selectAll, NodeList<Query> tables, NodeList<Relation> relations,
			boolean distinct, AbstractField dbName, AbstractField tableName, boolean escapeName,
			QueryBatch batch) {
		super(batch);
		this.sources = sources;
		this.having = having;
		this.where = where;
		this.columns = columns;
		this.fields =  fields;
		this.selectAll = selectAll;
		this.tables = tables;
		this.relations = relations;
		this.primaryTable = tables.get(0);
		this.distinct = distinct;
		this.dbName = dbName;
		this.tableName = tableName;
		this.escapeName = escapeName;
		QueryHelper.collectJoins(joins, primaryTable);
	}

	/**
	 * Takes the primary table directly and adds it as the first entry of the initially empty
	 * tables list.
	 */
	public SelectQuery(NodeList<SourceNode> sources, ExpressionNode having, ExpressionNode where, NodeList<SelectColumn> columns,
			NodeList<AbstractField> fields, boolean selectAll, Query primaryTable, NodeList<Relation> relations,
			boolean distinct, AbstractField dbName, AbstractField tableName, boolean escapeName,
			QueryBatch batch) {
		super(batch);
		this.sources = sources;
		this.having = having;
		this.where = where;
		this.columns = columns;
		this.fields = fields;
		this.selectAll = selectAll;
		this.primaryTable = primaryTable;
		tables.add(primaryTable);
		this.relations = relations;
		this.distinct = distinct;
		this.dbName = dbName;
		this.tableName = tableName;
		this.escapeName = escapeName;
		QueryHelper.collectJoins(joins, this.primaryTable);
	}
	
	@Override
	public void accept(AstVisitor v) throws Exception {
		v.visit(this);
		
		for (SourceNode rs : getSources()) 
			rs.accept(v);
		for (Query t : tables) 
			t.accept(v);
		if (sortKeys != null)
			for (SortKey sk : sortKeys) sk.accept(v);
		
		if (where != null) where.accept(v);
	
		if (fields != null)
		for (AbstractField af : fields) 
			if (af instanceof SourceNode)
				((SourceNode)af).accept(v);
		if (having != null)
			having.accept(v);
		if (columns != null)
			for (SelectColumn c : columns) 
				if (c.getExpression() instanceof SourceNode) 
					((SourceNode)c.getExpression()).accept(v);

	}

	@Override
	public NodeList<SourceNode> getSources() {
		// A missing list yields a new empty list rather than null, and adding to that list does
		// not change the query.
		if (sources == null)
			return new NodeList<SourceNode>();
		return sources;
	}

	@Override
	public ExpressionNode getWhere() {
		return where;
	}

	@Override
	public void setWhere(ExpressionNode where) {
		this.where = where;
	}

	@Override
	public boolean isDistinct() {
		return distinct;
	}

	@Override
	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	@Override
	public Query getFirstTable() {
		// Returns the first entry of tables and falls back to primaryTable only when tables is
		// null or empty.
		if (tables != null && tables.size() > 0) return tables.get(0);
		return primaryTable;
	}

	@Override
	public NodeList<AbstractField> getFields() {
		return fields;
	}
	
	@Override
	public boolean isSelectAll() {
		return selectAll;
	}

	@Override
	public void setColumns(NodeList<SelectColumn> columns) {
		this.columns = columns;
	}

	@Override
	public NodeList<SelectColumn> getColumns() {
		return columns;
	}
	
	@Override
	public Query findTable(String name) {
		Query alias = super.findTable(name);
		// The base result is kept only for an empty name; in every other case the local search
		// decides.
		if (OsUtils.isNullOrEmpty(name) && alias != null) return alias;
		// [0] holds an alias match, [1] a name match
		Query[] matches = new Query[2];
		// The search order is the first table's chain, then each table, then each join's table,
		// and it stops at the first alias match. For example, with orders aliased o and customers
		// aliased c, "c" returns customers by alias, while "orders" matches no alias and so
		// returns its name match.
		matchField(getFirstTable(), name, matches);
		if (matches[0] == null && getTables() != null) {
			Iterator<Query> vt = getTables().iterator();
			while (vt.hasNext()) {
				matchField(vt.next(), name, matches);
				if (matches[0] != null) break;
			}
		}
		if (matches[0] == null && getJoins() != null) {
			Iterator<JoinClause> jt = getJoins().iterator();
			while (jt.hasNext()) {
				matchField(jt.next().getTable(), name, matches);
				if (matches[0] != null) break;
			}
		}
		if (matches[0] != null) return matches[0];
		// A name match is used only when no alias matched anywhere.
		return matches[1];
	}

	/**
	 * Walks a table and then the tables reached through getJoin().getTable(), checking each table
	 * and its parent query. A name match on a table is recorded only if none exists yet, but a
	 * name match on a parent query replaces an earlier one.
	 */
	private void matchField(Query at, String name, Query[] matches) {
		while (at != null) {
			if (OsUtils.equalsIgnoreCase(name, at.getAlias())) {
				matches[0] = at;
				return;
			} else if (matches[1] == null && OsUtils.equalsIgnoreCase(name, at.getName()))
				matches[1] = at;
			if (at.getParentQuery() != null) {
				Query rs = at.getParentQuery();
				if (OsUtils.equalsIgnoreCase(name, rs.getAlias())) {
					matches[0] = at.getParentQuery();
					return;
				} else if (OsUtils.equalsIgnoreCase(name, rs.getName()))
					matches[1] = at.getParentQuery();
			}

			if (at.hasJoin()) 
				at = at.getJoin().getTable();
			else 
				at = null;
		}
	}

	/** The names of the columns the select list names: * for SELECT *. */
	@Override
	public java.util.List<String> getNames() {
		// Only plain columns, meaning a ColumnExpression with no expression, add a name; computed
		// columns are skipped.
		java.util.List<String> names = new java.util.ArrayList<String>();
		if (selectAll)
			names.add("*");
		else
			for (SourceNode s : getSources())
				if (s instanceof ColumnExpression && ((ColumnExpression) s).getExpression() == null)
					names.add(((ColumnExpression) s).getName());
		return names;
	}

	@Override
	public NodeList<JoinClause> getJoins() {
		return joins;
	}

	@Override
	public boolean isComplete() {
		return QueryHelper.isComplete(this);
	}

	@Override
	public boolean isSimple() {
		return QueryHelper.isSimple(this);
	}

	public void addTable(Query t) {
		tables.add(t);
	}

	@Override
	public void addWhere(ExpressionNode cond) {
		// Conditions accumulate with AND: with a = 1 already present, adding b = 2 gives (a = 1)
		// AND (b = 2).
		if (where == null)
			where = cond;
		else
			where = new BinaryNode(where, Operator.And, cond);
	}

	public NodeList<Query> getTables() {
		return tables;
	}

	public void setTables(NodeList<Query> tables) {
		this.tables = tables;
		// The primary table and its name follow the new first entry, and an empty list clears
		// both.
		if (this.tables.size() > 0) {
			primaryTable = (this.tables.get(0));
			primaryTableName = (primaryTable != null ? primaryTable.getName() : null);
		} else {
			primaryTable = null;
			primaryTableName = null;
		}		
		// joins is cleared before rebuilding, so joins from the old primary table do not remain.
		joins.clear();
		QueryHelper.collectJoins(joins, primaryTable);
	}

	@Override
	public void setPrimaryTable(Query table) {
		// Replaces the first entry, or adds it when the list is empty, so tables stays in step
		// with primaryTable.
		if (tables.size() == 0)
			tables.add(table);
		else
			tables.set(0, table);
		primaryTable = (table);
		primaryTableName = (table != null ? table.getName() : null);
		joins.clear();
		QueryHelper.collectJoins(joins, primaryTable);
	}

	public ExpressionNode getHaving() {
		return having;
	}

	@Override
	public void setSources(NodeList<SourceNode> sources) {
		this.sources = sources;
	}

	public void setHaving(ExpressionNode having) {
		this.having = having;
	}

	@Override
	public void setSortKeys(NodeList<SortKey> keys) {
		sortKeys = keys;
	}

	public void setFields(NodeList<AbstractField> fields, boolean star) {
		// The star flag overwrites selectAll together with the field list.
		this.selectAll = star;
		this.fields = fields;
	}
	
	@Override
	public Object clone() {
		// The clone is created with a null batch and then filled from this query by copyFrom.
		SelectQuery cq =  new SelectQuery(null);
		cq.copyFrom(this);
		return cq;
	}
	@Override
	protected void copyFrom(RecordSource src) {
		super.copyFrom(src);
		SelectQuery sq = (SelectQuery)src;
		// Each list and expression is copied through its own clone, so changes to the copy's lists
		// do not reach this query's lists.
		this.sources = sq.sources == null ? null : (NodeList<SourceNode>)sq.sources.clone();
		this.having = sq.having == null ? null : (ExpressionNode) sq.having.clone();
		this.where = sq.where == null ? null : (ExpressionNode) sq.where.clone();
		this.columns = sq.columns == null ? null : (NodeList<SelectColumn>) sq.columns.clone();
		this.fields = sq.fields == null ? null : (NodeList<AbstractField>) sq.fields.clone();
		this.tables = sq.tables == null ? null : (NodeList<Query>) sq.tables.clone();
		// Joins are not copied. They are rebuilt from the copy's first table.
		this.joins = sq.joins == null ? null : new NodeList<JoinClause>();
		if (tables != null && tables.size() > 0)
			QueryHelper.collectJoins(joins, tables.get(0));
		this.distinct = sq.distinct;
		this.selectAll = sq.selectAll;
	}

}
