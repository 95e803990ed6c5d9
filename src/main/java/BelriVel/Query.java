/*
 * Models one table reference in a parsed SQL statement: a plain table with optional catalog and
 * schema, a "____" placeholder, a "NESTED_JOIN" wrapping a parent query, or a "NESTED_QUERY"
 * wrapping a QueryBody. Instances come only from Builder. Its build() makes columns[0..2] mirror
 * tableName, schema and name, and it defaults alias to name. toSqlString renders these parts,
 * quoted with the given characters when they are non-zero. getRoot follows parent and
 * correlated-query links up to the outermost query.
 */
package BelriVel;

import java.util.ArrayList;

public final class Query implements SqlNode, VisitableNode, TableReference {
    private final String tableName;
    private final String schema;
    private final String name;
    private final String alias;
    private final JoinClause join;
    private final Query parentQuery;
    private final QueryBody nestedQuery;
    private final QuerySource source;
    private final TableLink scope;
    private final PivotDefinition pivot;
    /**
     * Indexes 0 to 2 hold catalog (tableName), schema and name. Any entries from index 3 on are
     * rendered by toSqlString in front of those three.
     */
    private final String[] columns;
    /**
     * Carried through the builder and clone unchanged; it is -1 when the builder never set it.
     */
    private int level;
    private QueryMetadata meta;
    private SqlNode extra;

    private Query(Builder builder) {
        this.columns = builder.columns;
        this.tableName = builder.tableName;
        this.schema = builder.schema;
        this.name = builder.name;
        this.alias = builder.alias;
        this.source = builder.source;
        this.join = builder.join;
        this.parentQuery = builder.parentQuery;
        this.nestedQuery = builder.nestedQuery;
        this.scope = builder.scope;
        this.pivot = builder.pivot;
        this.level = builder.level;
        this.meta = builder.meta;
        this.extra = builder.extra;
    }

    /**
     * The name "____" is what isPlaceholder tests for. Because an alias is given, build does not
     * overwrite the alias with that name.
     */
    public static Query ofAlias(String alias) {
        return builder("____").alias(alias).build();
    }

    public static Query withAlias(String alias) {
        return ofAlias(alias);
    }

    @Override
    public Object clone() {
        // join, parentQuery, nestedQuery and extra are cloned, while source, scope, pivot and meta
        // are shared references. tableName and schema are not passed; build recovers them from
        // columns[0] and columns[1], and it copies the array.
        return builder(this.name)
                .columns(this.columns)
                .alias(this.alias)
                .join(this.join != null ? (JoinClause) this.join.clone() : null)
                .parentQuery(this.parentQuery != null ? (Query) this.parentQuery.clone() : null)
                .nestedQuery(this.nestedQuery != null ? (QueryBody) this.nestedQuery.clone() : null)
                .source(this.source).scope(this.scope)
                .pivot(this.pivot)
                .meta(this.meta).extra(this.extra != null ? (SqlNode) this.extra.clone() : null)
                .level(this.level)
                .build();
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Returns the unquoted form.
     */
    public String getQualifiedName() {
        return toSqlString();
    }

    /** The catalog of the table (held as its tableName). */
    public String getCatalog() {
        return tableName;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    /** The definition of the table: its catalog is the table's name. */
    public TableRef getDefinition() {
        return new TableRef(name);
    }

    public JoinClause getJoin() {
        return join;
    }

    public Query getParentQuery() {
        return parentQuery;
    }

    public QueryBody getNestedQuery() {
        return nestedQuery;
    }

    public QuerySource getSource() {
        return source;
    }

    public String toSqlString() {
        // A zero char means no quote character is added.
        return toSqlString((char) 0);
    }

    public String toSqlString(char cs) {
        return toSqlString(cs, cs);
    }

    public String toSqlString(char cs1, char cs2) {
        // With neither catalog nor schema, only the name is rendered, for example "Users" or, with
        // '[' and ']', "[Users]".
        if (tableName == null && schema == null) {
            return toSqlStringSimple(cs1, cs2);
        } else {
            ArrayList<String> components = new ArrayList<>();
            // Example with '[' and ']': {"c","dbo","T"} gives "[c].[dbo].[T]". A null entry is
            // dropped, so {"c",null,"T"} gives "[c].[T]". An empty entry stays as an empty
            // unquoted part: {"c","","T"} gives "[c]..[T]".
            for (int i = 0; i < columns.length; i++) {
                if (columns[i] != null) {
                    StringBuilder buf = new StringBuilder();
                    if (!OsUtils.isEmpty(columns[i])) {
                        if (cs1 != 0) buf.append(cs1);
                        buf.append(columns[i]);
                        if (cs2 != 0) buf.append(cs2);
                    }
                    // Entries from index 3 on are inserted at position i-3, ahead of the first
                    // three. For example {"c","s","T","x"} gives "x.c.s.T" unquoted.
                    if (i < 3) {
                        components.add(buf.toString());
                    } else {
                        components.add(i - 3, buf.toString());
                    }
                }
            }
            return OsUtils.join(".", components);
        }
    }

    private String toSqlStringSimple(char cs1, char cs2) {
        if (cs1 != 0) {
            return (cs1 + name + cs2);
        }
        return name;
    }

    public String getFullName() {
        String fullName = getName();
        // When ParserHelper does not accept the name as an identifier and an alias exists, the
        // alias is returned. Otherwise the name is returned as it is.
        if (!ParserHelper.isIdentifier(fullName) && alias != null) {
            // use alias
            fullName = alias;
        }
        return fullName;
    }

    public String[] getColumns() {
        return columns;
    }

    /**
     * Parent links are followed first. A subquery climbs through its body's correlated query. A
     * query with neither link, or a subquery without a correlated query, is its own root. The
     * recursion assumes these links form no cycle.
     */
    public Query getRoot() {
        if (parentQuery != null) {
            return parentQuery.getRoot();
        } else if (nestedQuery != null) {
            Query corrQuery = nestedQuery.getCorrelatedQuery();
            if (corrQuery != null) {
                return corrQuery.getRoot();
            }
        }
        return this;
    }

    public TableLink getScope() {
        return scope;
    }

    public PivotDefinition getPivot() {
        return pivot;
    }

    public QueryMetadata getMeta() {
        return meta;
    }

    public void accept(AstVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    public boolean hasNestedQuery() {
        return nestedQuery != null;
    }

    public boolean hasParent() {
        return parentQuery != null;
    }

    public boolean hasSource() {
        return source != null;
    }

    /**
     * Source, scope and pivot play no part in this test.
     */
    public boolean isSimple() {
        return !hasNestedQuery() && !hasParent() && !hasJoin();
    }

    public boolean isPlaceholder() {
        return OsUtils.sameText(name, "____");
    }

    public boolean hasJoin() {
        return getJoin() != null;
    }

    public boolean hasScope() {
        return scope != null;
    }

    /**
     * The comparison is case-sensitive. Name "T" with alias "t" gives true, a null name with an
     * alias gives true, and a null alias gives false. Built queries get alias = name by default,
     * so they return false unless an alias was set explicitly.
     */
    public boolean isAliasDifferent() {
        boolean nameNull = getName() == null && getAlias() != null;
        if (nameNull || (getName() != null && getAlias() != null && !getName().equals(getAlias()))) {
            return true;
        }
        return false;
    }

    /**
     * The resulting columns array is {tableName, schema, name}.
     */
    public static Query create(String tableName, String schema, String name) {
        return builder(tableName, schema, name).build();
    }

    public static Query qualify(String tableName, String schema, String name) {
        return create(tableName, schema, name);
    }

    public static Query of(String tableName, String schema, String name) {
        return create(tableName, schema, name);
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static Builder withName(String name) {
        return builder(name);
    }

    public static Builder builder(Query from) {
        return new Builder(from);
    }

    /**
     * Copies every field of from, but uses the given metadata instead of from's.
     */
    public static Builder builder(Query from, QueryMetadata meta) {
        return new Builder(from, meta);
    }

    public static Builder builder(String tableName, String schema, String name) {
        return new Builder(tableName, schema, name);
    }

    public static NestedQueryBuilder nestedQueryBuilder(QueryBody body) {
        return new NestedQueryBuilder(body);
    }

    public static NestedQueryBuilder of(QueryBody body) {
        return nestedQueryBuilder(body);
    }

    public static JoinBuilder joinBuilder(Query q) {
        return new JoinBuilder(q);
    }

    /**
     * The given query becomes the parent of a new query named "NESTED_JOIN". If no alias is set,
     * build sets the alias to that name.
     */
    public static final class JoinBuilder {
        private final Query query;
        private String alias = null;

        public JoinBuilder(Query query) {
            this.query = query;
        }

        public JoinBuilder alias(String alias) {
            this.alias = alias;
            return this;
        }

        public Query build() {
            return builder("NESTED_JOIN").alias(alias).parentQuery(query).build();
        }
    }

    /**
     * The body becomes the nested query of a new query named "NESTED_QUERY". If no alias is set,
     * build sets the alias to that name.
     */
    public static final class NestedQueryBuilder {
        private final QueryBody body;
        private String alias = null;

        public NestedQueryBuilder(QueryBody body) {
            this.body = body;
        }

        public NestedQueryBuilder alias(String alias) {
            this.alias = alias;
            return this;
        }

        public Query build() {
            return builder("NESTED_QUERY").alias(alias).nestedQuery(body).build();
        }
    }

    public static final class Builder {
        private String name;
        private String alias = null;
        private QuerySource source = null;
        private String tableName = null;
        private String schema = null;
        private JoinClause join = null;
        private Query parentQuery = null;
        private QueryBody nestedQuery = null;
        private TableLink scope = null;
        private PivotDefinition pivot = null;
        private String[] columns = null;
        /**
         * -1 is the level for a query whose builder never sets one.
         */
        private int level = -1;
        private QueryMetadata meta = null;
        private SqlNode extra = null;

        public Builder(String name) {
            this.name = name;
        }

        public Builder(String tableName, String schema, String name) {
            this.tableName = tableName;
            this.schema = schema;
            this.name = name;
        }

        /**
         * Fields are copied by reference, including the columns array. build clones the array, so
         * the new query does not share it with from.
         */
        public Builder(Query from) {
            this.name = from.getName();
            this.alias = from.getAlias();
            this.source = from.getSource();
            this.tableName = from.getTableName();
            this.schema = from.getSchema();
            this.join = from.getJoin();
            this.parentQuery = from.getParentQuery();
            this.nestedQuery = from.getNestedQuery();
            this.scope = from.getScope();
            this.pivot = from.getPivot();
            this.columns = from.getColumns();
            this.level = from.level;
            this.meta = from.meta;
            this.extra = from.extra;
        }

        public Builder(Query from, QueryMetadata meta) {
            this.name = from.getName();
            this.alias = from.getAlias();
            this.source = from.getSource();
            this.tableName = from.getTableName();
            this.schema = from.getSchema();
            this.join = from.getJoin();
            this.parentQuery = from.getParentQuery();
            this.nestedQuery = from.getNestedQuery();
            this.scope = from.getScope();
            this.pivot = from.getPivot();
            this.columns = from.getColumns();
            this.level = from.level;
            this.extra = from.extra;
            this.meta = meta;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder alias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder source(QuerySource source) {
            this.source = source;
            return this;
        }

        public Builder tableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        public Builder schema(String schema) {
            this.schema = schema;
            return this;
        }

        public Builder join(JoinClause join) {
            this.join = join;
            return this;
        }

        public Builder parentQuery(Query parentQuery) {
            this.parentQuery = parentQuery;
            return this;
        }

        public Builder nestedQuery(QueryBody nestedQuery) {
            this.nestedQuery = nestedQuery;
            return this;
        }

        public Builder pivot(PivotDefinition pivot) {
            this.pivot = pivot;
            return this;
        }

        public Builder scope(TableLink scope) {
            this.scope = scope;
            return this;
        }

        public Builder columns(String[] columns) {
            this.columns = columns;
            return this;
        }

        public Builder level(int level) {
            this.level = level;
            return this;
        }

        public Builder meta(QueryMetadata meta) {
            this.meta = meta;
            return this;
        }

        public Builder extra(SqlNode extra) {
            this.extra = extra;
            return this;
        }

        /**
         * Example: columns {"c","s","old"} with tableName null, schema "dbo" and name "T" gives
         * tableName "c", schema "dbo" and columns {"c","dbo","T"}. Builder values take precedence
         * over array entries, and name always overwrites index 2. A supplied array must have at
         * least three entries.
         */
        public Query build() {
            if (columns == null) {
                columns = new String[]{tableName, schema, name};
            } else {
                // The clone keeps later changes to the caller's array, or to the source query's
                // array, out of the new query.
                columns = columns.clone();
                this.tableName = OsUtils.coalesce(tableName, columns[0]);
                columns[0] = this.tableName;
                this.schema = OsUtils.coalesce(schema, columns[1]);
                columns[1] = this.schema;
                columns[2] = this.name;
            }
            // A query always ends up with an alias when it has a name.
            if (alias == null) {
                alias = name;
            }
            return new Query(this);
        }
    }
}
