/*
 * Parses SQL by recursive descent over the reader's tokens, peeking before it consumes so that
 * each method leaves the reader right after what it read. `parseStatement` picks a handler by the
 * first keyword; most statement classes read themselves from the reader and context. Queries run
 * through `parseQueryBody` and `parseQueryTerm`, which read the select list, FROM with its joins,
 * WHERE, GROUP BY, HAVING, ORDER BY and LIMIT in that fixed order. Expressions descend by
 * precedence: OR, AND, NOT, comparison, additive, multiplicative, unary and primary. The parser
 * context is passed down so that subqueries and parameters are resolved within the same batch.
 */
package BelriVel;

/**
 * The SQL parser: statements, queries and expressions, read from the tokens of an ExchangeStreamReader.
 */
public class SqlParser {
    /**
     * Identifiers listed here are never taken as bare aliases and cannot begin a primary
     * expression, so a keyword such as FROM ends a select item instead of naming it.
     */
    private static final String[] CLAUSE_WORDS = { "FROM", "WHERE", "GROUP", "HAVING", "ORDER", "LIMIT", "OFFSET", "UNION",
            "ON", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "OUTER", "AND", "OR", "NOT", "AS", "SELECT", "INTO",
            "VALUES", "SET", "IS", "IN", "LIKE", "BETWEEN", "PIVOT", "UNPIVOT", "THEN", "ELSE", "END", "WHEN" };
    /**
     * The position of each unit is used as an index into `IntervalUnit.values()`, so this order
     * must match that enum.
     */
    private static final String[] UNITS = { "YEAR", "QUARTER", "MONTH", "WEEK", "DAY", "HOUR", "MINUTE", "SECOND" };

    /**
     * Parses one statement; the reader stands after it.
     */
    public static RecordSource parseStatement(ExchangeStreamReader s, ParserContext ctx) throws Exception {
        // The first token is only peeked, so each statement class reads its own leading keyword.
        Token t = s.peekItem();
        if (t.matches("SELECT") || t.matches("("))
            return parseQueryBody(s, ctx);
        if (t.matches("INSERT"))
            return new BaseCommand(s, ctx);
        if (t.matches("UPSERT"))
            return new UpsertCommand(s, ctx);
        if (t.matches("UPDATE"))
            return new UpdateStatement(s, ctx);
        if (t.matches("TRUNCATE"))
            return new TruncateTableStatement(s, ctx);
        if (t.matches("DROP"))
            return new TableDefinition(s, ctx);
        if (t.matches("KILL"))
            return new QueryReference(s, ctx);
        if (t.matches("USE"))
            return new UseStatement(s, ctx);
        if (t.matches("REPLICATE") || t.matches("CACHE") || t.matches("CHECKCACHE"))
            return new ReplicateCommand(s, ctx);
        if (t.matches("EXEC") || t.matches("EXECUTE") || t.matches("CALL"))
            return new ProcedureCall(s, ctx);
        if (t.matches("DELETE"))
            return new DeleteCommand(s, ctx);
        // The transaction keyword and an optional TRANSACTION, TRAN or WORK are consumed here;
        // "commit work" yields an `UnparsedNode` of "COMMIT".
        if (t.matches("BEGIN") || t.matches("COMMIT") || t.matches("ROLLBACK")) {
            s.nextItem();
            if (s.peekItem().matches("TRANSACTION") || s.peekItem().matches("TRAN") || s.peekItem().matches("WORK"))
                s.nextItem();
            return new UnparsedNode(t.text.toUpperCase());
        }
        if (t.matches("SHOW") || t.matches("DESCRIBE"))
            return new ShowCommand(s, ctx);
        if (t.matches("CREATE") || t.matches("ALTER") || t.matches("MERGE"))
            return new DefinitionCommand(s, ctx);
        if (t.matches("SET") || t.matches("RESET") || t.matches("REFRESH"))
            return new SessionCommand(s, ctx);
        throw s.findError(SqlMessages.format("Syntax error near [{0}].", SqlTokenizer.describe(t)));
    }

    public static boolean isSubqueryStart(ExchangeStreamReader s) throws Exception {
        Token[] next = s.peekItems(2);
        // A "(" counts only when SELECT follows it, so "(1 + 2)" is an ordinary parenthesised
        // expression.
        return next[0].matches("SELECT") || (next[0].matches("(") && next[1].matches("SELECT"));
    }

    /**
     * A query: SELECTs joined by UNION [ALL], with the ORDER BY and LIMIT of the whole.
     */
    public static QueryBody parseQueryBody(ExchangeStreamReader s, ParserContext ctx) throws Exception {
        QueryBody body = parseQueryTerm(s, ctx);
        // Unions nest to the left: "A UNION B UNION ALL C" becomes union(union(A, B), C), and each
        // level keeps its own ALL flag.
        while (s.peekItem().matches("UNION")) {
            s.nextItem();
            boolean all = s.peekItem().matches("ALL");
            if (all)
                s.nextItem();
            UnionQuery union = new UnionQuery(body, ctx);
            union.setMode(new UnionMode(all));
            union.setRight(parseQueryTerm(s, ctx));
            body = union;
        }
        if (body instanceof UnionQuery) {
            // ORDER BY and LIMIT after the last query of a UNION are those of the whole
            QueryBody last = ((UnionQuery) body).getRight();
            // `parseQueryTerm` also stored the sort keys as the last term's columns, so those
            // columns are cleared when the keys move up to the whole union.
            if (last instanceof SelectQuery && last.getSortKeys() != null) {
                body.setSortKeys(last.getSortKeys());
                last.setSortKeys(null);
                ((SelectQuery) last).setColumns(new NodeList<SelectColumn>());
            }
            if (last instanceof SelectQuery && last.getLimit() != null) {
                body.setLimit(last.getLimit());
                last.setLimit(null);
            }
        }
        return body;
    }

    private static QueryBody parseQueryTerm(ExchangeStreamReader s, ParserContext ctx) throws Exception {
        // A parenthesised term is a full query body, so "(SELECT ... ORDER BY x)" keeps its own
        // ORDER BY and LIMIT.
        if (s.peekItem().matches("(")) {
            s.nextItem();
            QueryBody body = parseQueryBody(s, ctx);
            s.expect(")");
            return body;
        }
        s.expect("SELECT");
        // The query gets a batch only when the context is a `QueryBatch`.
        SelectQuery q = new SelectQuery((QueryBatch) (ctx instanceof QueryBatch ? ctx : null));
        q.parserContext = ctx;
        if (s.peekItem().matches("DISTINCT")) {
            s.nextItem();
            q.setDistinct(true);
        } else if (s.peekItem().matches("ALL"))
            s.nextItem();
        LimitExpression top = null;
        // TOP n is kept aside as a count with offset 0 and is used only when no LIMIT or OFFSET
        // follows.
        if (s.peekItem().matches("TOP")) {
            s.nextItem();
            top = new LimitExpression(parseCount(s), 0);
        }
        ExprList<ColumnSet> list = parseList(s, q);
        NodeList<SourceNode> sources = new NodeList<SourceNode>();
        boolean star = false;
        // Every select item also becomes a source, and `star` records whether any of them is a
        // wildcard.
        for (ColumnSet c : list) {
            sources.add(c);
            star |= c instanceof WildcardExpression;
        }
        q.setSources(sources);
        q.setFields(q.getFields(), star);
        if (s.peekItem().matches("FROM")) {
            s.nextItem();
            parseFrom(ctx, q, s);
        }
        FunctionNode where = parseWhere(s, q);
        if (where != null)
            q.setWhere(where);
        if (s.peekItem().matches("GROUP")) {
            s.nextItem();
            s.expect("BY");
            NodeList<AbstractField> groups = new NodeList<AbstractField>();
            do {
                // GROUP BY items get an empty name and no alias, so a plain column is kept as it
                // is.
                groups.add(named(parseExpression(s, q), "", -1));
            } while (comma(s));
            q.setFields(groups, star);
        }
        if (s.peekItem().matches("HAVING")) {
            s.nextItem();
            q.setHaving(condition(parseExpression(s, q)));
        }
        NodeList<SortKey> keys = parseOrderBy(s, q);
        if (keys != null) {
            // Sort keys are stored as columns as well as sort keys; `parseQueryBody` undoes both
            // for the last query of a union.
            NodeList<SelectColumn> columns = new NodeList<SelectColumn>();
            columns.addAll(keys);
            q.setColumns(columns);
            q.setSortKeys(keys);
        }
        LimitExpression limit = parseLimit(s, q);
        // LIMIT and OFFSET win over TOP: "SELECT TOP 5 ... LIMIT 10" gives a count of 10.
        q.setLimit(limit != null ? limit : top);
        return q;
    }

    private static boolean comma(ExchangeStreamReader s) throws Exception {
        if (!s.peekItem().matches(","))
            return false;
        s.nextItem();
        return true;
    }

    /**
     * The token is consumed even when it is rejected. A number too large for an int makes
     * `parseInt` throw.
     */
    private static int parseCount(ExchangeStreamReader s) throws Exception {
        Token t = s.nextItem();
        if (t.type != TokenType.Number)
            throw s.findError(SqlMessages.format("Expected a number but found [{0}].", SqlTokenizer.describe(t)));
        return Integer.parseInt(t.text);
    }

    private static NodeList<SortKey> parseOrderBy(ExchangeStreamReader s, RecordSource scope) throws Exception {
        if (!s.peekItem().matches("ORDER"))
            return null;
        s.nextItem();
        s.expect("BY");
        NodeList<SortKey> keys = new NodeList<SortKey>();
        do {
            DataSource e = parseExpression(s, scope);
            // The direction defaults to ascending when neither DESC nor ASC follows.
            SortDirection dir = SortDirection.Asc;
            if (s.peekItem().matches("DESC")) {
                s.nextItem();
                dir = SortDirection.Desc;
            } else if (s.peekItem().matches("ASC"))
                s.nextItem();
            keys.add(new SortKey(e, dir));
        } while (comma(s));
        return keys;
    }

    /**
     * LIMIT n [OFFSET m], OFFSET m, or null when there is none.
     */
    public static LimitExpression parseLimit(ExchangeStreamReader s, RecordSource scope) throws Exception {
        // A count of -1 means no count. "LIMIT 20, 10" gives offset 20 and count 10, and a later
        // OFFSET overrides the offset. "OFFSET 3" gives (-1, 3); "OFFSET 0" alone gives null.
        int count = -1, offset = 0;
        if (s.peekItem().matches("LIMIT")) {
            s.nextItem();
            count = parseCount(s);
            if (comma(s)) {
                offset = count;
                count = parseCount(s);
            }
        }
        if (s.peekItem().matches("OFFSET")) {
            s.nextItem();
            offset = parseCount(s);
        }
        return count < 0 && offset == 0 ? null : new LimitExpression(count, offset);
    }

    public static FunctionNode parseWhere(ExchangeStreamReader s, RecordSource scope) throws Exception {
        if (!s.peekItem().matches("WHERE"))
            return null;
        s.nextItem();
        // A WHERE expression that is not already a condition is turned into a test that it is
        // true.
        return condition(parseExpression(s, scope));
    }

    /**
     * Checks that the statement ends here.
     */
    public static void parseTrailingClauses(RecordSource scope, ExchangeStreamReader s) throws Exception {
        // A ";" is accepted as the end but not consumed.
        if (!s.isAtEnd() && !s.peekItem().matches(";"))
            throw s.findError(SqlMessages.format("Syntax error near [{0}].", SqlTokenizer.describe(s.peekItem())));
    }

    /**
     * The select list.
     */
    public static ExprList<ColumnSet> parseList(ExchangeStreamReader s, RecordSource scope) throws Exception {
        ExprList<ColumnSet> list = new ExprList<ColumnSet>();
        do {
            // The start position lets the raw text of an unaliased expression become its name: "a
            // + 1" names the column "a + 1". `Math.min` keeps the slice inside the SQL when the
            // position runs past its length.
            int start = s.getPosition();
            Token[] next = s.peekItems(3);
            if (next[0].matches("*")) {
                s.nextItem();
                list.add(new WildcardExpression());
                continue;
            }
            // Three tokens are peeked to tell "t.*" from a column reference such as "t.x".
            if (isName(next[0]) && next[1].matches(".") && next[2].matches("*")) {
                s.nextItem();
                s.nextItem();
                s.nextItem();
                list.add(new WildcardExpression(Query.ofAlias(next[0].text)));
                continue;
            }
            DataSource e = parseExpression(s, scope);
            String text = s.getSql().substring(start, Math.min(s.getPosition(), s.getLength())).trim();
            String alias = parseAlias(s);
            // An alias forces a wrapping `ColumnExpression`; with no alias, a plain column stands
            // as it is.
            list.add(named(e, alias == null ? text : alias, alias == null ? -1 : 1));
        } while (comma(s));
        return list;
    }

    // A select-list item: a column with its alias, or the expression named by its alias or its text.
    private static ColumnSet named(DataSource e, String name, int aliased) {
        // "SELECT x" returns the column x unchanged, while "SELECT x AS y" or "SELECT x + 1" wrap
        // the expression under a name.
        if (aliased < 0 && e instanceof ColumnExpression && ((ColumnExpression) e).getExpression() == null)
            return (ColumnSet) e;
        return new ColumnExpression(name, e);
    }

    private static String parseAlias(ExchangeStreamReader s) throws Exception {
        Token t = s.peekItem();
        if (t.matches("AS")) {
            s.nextItem();
            t = s.nextItem();
            // After AS, a name or a string is required; without AS, `isAlias` accepts only
            // non-clause names and strings, so a following keyword is left in place.
            if (!isName(t) && t.type != TokenType.String)
                throw s.findError(SqlMessages.format("Expected an alias but found [{0}].", SqlTokenizer.describe(t)));
            return t.text;
        }
        if (isAlias(t)) {
            s.nextItem();
            return t.text;
        }
        return null;
    }

    /** A token that may stand as an alias: a name that is not a clause word, or a string. */
    static boolean isAlias(Token t) {
        return (t.type == TokenType.Identifier && OsUtils.indexOf(CLAUSE_WORDS, t.text) < 0) || t.type == TokenType.QuotedIdentifier || t.type == TokenType.String;
    }

    static boolean isName(Token t) {
        return t.type == TokenType.Identifier || t.type == TokenType.QuotedIdentifier;
    }

    /**
     * A list of column names in parentheses, the opening one already read.
     */
    public static ExprList<ColumnSet> parseColumnList(ExchangeStreamReader s, RecordSource scope) throws Exception {
        ExprList<ColumnSet> list = new ExprList<ColumnSet>();
        do {
            Token t = s.nextItem();
            // A "*" is accepted in place of a name.
            if (!isName(t) && !t.matches("*"))
                throw s.findError(SqlMessages.format("Expected a column name but found [{0}].", SqlTokenizer.describe(t)));
            list.add(new ColumnExpression(t.text));
        } while (comma(s));
        return list;
    }

    /**
     * A table name: [catalog.][schema.]name.
     */
    public static Query parseTableName(ExchangeStreamReader s, ParserContext ctx) throws Exception {
        java.util.List<String> parts = new java.util.ArrayList<String>();
        do {
            Token t = s.nextItem();
            if (!isName(t))
                throw s.findError(SqlMessages.format("Expected a table name but found [{0}].", SqlTokenizer.describe(t)));
            parts.add(t.text);
            if (!s.peekItem().matches("."))
                break;
            s.nextItem();
        } while (true);
        int n = parts.size();
        // The last part is the table, then the schema, then the catalog: "a.b.c.d" gives catalog
        // b, schema c and table d.
        return Query.builder(n > 2 ? parts.get(n - 3) : null, n > 1 ? parts.get(n - 2) : null, parts.get(n - 1)).build();
    }

    /**
     * The tables of a FROM clause with their joins.
     */
    public static void parseFrom(ParserContext ctx, SelectQuery q, ExchangeStreamReader s) throws Exception {
        java.util.List<Query> tables = new java.util.ArrayList<Query>();
        java.util.List<String> kinds = new java.util.ArrayList<String>();
        java.util.List<ExpressionNode> conditions = new java.util.ArrayList<ExpressionNode>();
        tables.add(parseTableSource(s, ctx, q));
        while (true) {
            Token t = s.peekItem();
            String kind;
            // A comma join is treated as CROSS.
            if (t.matches(",")) {
                s.nextItem();
                kind = "CROSS";
            } else if (t.matches("JOIN") || t.matches("INNER") || t.matches("LEFT") || t.matches("RIGHT") || t.matches("FULL") || t.matches("CROSS")) {
                s.nextItem();
                // A bare JOIN means INNER; otherwise the upper-cased word names the kind, and an
                // optional OUTER is skipped.
                kind = t.matches("JOIN") ? "INNER" : t.text.toUpperCase();
                if (s.peekItem().matches("OUTER"))
                    s.nextItem();
                // After LEFT, RIGHT, FULL, INNER or CROSS the word JOIN is required, so "LEFT
                // OUTER JOIN" and "LEFT JOIN" both parse.
                if (!t.matches("JOIN"))
                    s.expect("JOIN");
            } else
                break;
            tables.add(parseTableSource(s, ctx, q));
            ExpressionNode cond = null;
            // ON is required for every kind except CROSS; a CROSS join may still take one.
            if (s.peekItem().matches("ON")) {
                s.nextItem();
                cond = condition(parseExpression(s, q));
            } else if (!kind.equals("CROSS"))
                throw s.findError(SqlMessages.format("Expected [ON] but found [{0}].", SqlTokenizer.describe(s.peekItem())));
            kinds.add(kind);
            conditions.add(cond);
        }
        // Joins nest to the right, with entry i joining table i to everything after it: for A, B
        // and C the result is A join (B join C).
        Query chain = tables.get(tables.size() - 1);
        for (int i = tables.size() - 2; i >= 0; i--)
            chain = Query.builder(tables.get(i)).join(new JoinClause(kinds.get(i), chain, conditions.get(i))).build();
        q.setPrimaryTable(chain);
    }

    private static Query parseTableSource(ExchangeStreamReader s, ParserContext ctx, SelectQuery parent) throws Exception {
        Query t;
        // A derived table must be parenthesised, and its alias is optional.
        if (isSubqueryStart(s)) {
            s.expect("(");
            QueryBody body = parseQueryBody(s, ctx);
            s.expect(")");
            t = Query.nestedQueryBuilder(body).alias(parseAlias(s)).build();
        } else {
            t = parseTableName(s, ctx);
            String alias = parseAlias(s);
            t = alias == null ? t : Query.builder(t).alias(alias).build();
        }
        if (s.peekItem().matches("PIVOT") || s.peekItem().matches("UNPIVOT"))
            t = new PivotParser().parsePivot(t, parent, s, ctx);
        return t;
    }

    /**
     * A condition: the expression itself when it is one, else the test that it is true.
     */
    static FunctionNode condition(DataSource e) {
        // "WHERE active" becomes "active = TRUE", while a comparison is returned as it is.
        if (e instanceof FunctionNode)
            return (FunctionNode) e;
        return new ComparisonNode(e, ComparisonOperator.EQUAL, new LiteralNode(ExprNode.trueNode()));
    }

    public static DataSource parseExpression(ExchangeStreamReader s, RecordSource scope) throws Exception {
        // OR binds loosest: "a OR b AND c" parses as a OR (b AND c), and repeated ORs nest to the
        // left.
        DataSource left = parseAnd(s, scope);
        while (s.peekItem().matches("OR")) {
            s.nextItem();
            left = new BinaryNode(condition(left), Operator.Or, condition(parseAnd(s, scope)));
        }
        return left;
    }

    private static DataSource parseAnd(ExchangeStreamReader s, RecordSource scope) throws Exception {
        DataSource left = parseNot(s, scope);
        while (s.peekItem().matches("AND")) {
            s.nextItem();
            left = new BinaryNode(condition(left), Operator.And, condition(parseNot(s, scope)));
        }
        return left;
    }

    private static DataSource parseNot(ExchangeStreamReader s, RecordSource scope) throws Exception {
        if (s.peekItem().matches("NOT")) {
            s.nextItem();
            // NOT has no left operand and recurses, so "NOT NOT x" nests twice.
            return new BinaryNode(null, Operator.Not, condition(parseNot(s, scope)));
        }
        return parseComparison(s, scope);
    }

    private static DataSource parseComparison(ExchangeStreamReader s, RecordSource scope) throws Exception {
        // EXISTS requires parentheses and reads the subquery through the scope's parser context,
        // so the scope must not be null here.
        if (s.peekItem().matches("EXISTS")) {
            s.nextItem();
            s.expect("(");
            QueryBody q = parseQueryBody(s, scope.getParserContext());
            s.expect(")");
            return new ExistsNode(null, ComparisonOperator.EXISTS, q);
        }
        DataSource left = parseAdditive(s, scope);
        Token t = s.peekItem();
        boolean not = false;
        // NOT is consumed only before LIKE, IN or BETWEEN; otherwise it is left for the caller.
        if (t.matches("NOT") && (s.peekItems(2)[1].matches("LIKE") || s.peekItems(2)[1].matches("IN") || s.peekItems(2)[1].matches("BETWEEN"))) {
            s.nextItem();
            not = true;
            t = s.peekItem();
        }
        // The operator must be an Operator token; "==" means "=" and "!=" means "<>".
        String[] ops = { "=", "==", "<>", "!=", ">", ">=", "<", "<=" };
        ComparisonOperator[] types = { ComparisonOperator.EQUAL, ComparisonOperator.EQUAL, ComparisonOperator.NOT_EQUAL, ComparisonOperator.NOT_EQUAL,
                ComparisonOperator.BIGGER, ComparisonOperator.BIGGER_EQUAL, ComparisonOperator.SMALLER, ComparisonOperator.SMALLER_EQUAL };
        for (int i = 0; i < ops.length; i++)
            if (t.type == TokenType.Operator && t.text.equals(ops[i])) {
                s.nextItem();
                // The right side is additive, so in "a = b = c" the second "=" is left unread.
                return new ComparisonNode(left, types[i], parseAdditive(s, scope));
            }
        if (t.matches("LIKE")) {
            s.nextItem();
            return new ComparisonNode(left, not ? ComparisonOperator.NOT_LIKE : ComparisonOperator.LIKE, parseAdditive(s, scope));
        }
        if (t.matches("BETWEEN")) {
            s.nextItem();
            DataSource low = parseAdditive(s, scope);
            s.expect("AND");
            DataSource high = parseAdditive(s, scope);
            // "x BETWEEN 1 AND 10" becomes x >= 1 AND x <= 10. The left side is cloned so the two
            // comparisons do not share a node, and the bounds are additive so the AND here is not
            // read as a logical AND.
            FunctionNode between = new BinaryNode(new ComparisonNode(left, ComparisonOperator.BIGGER_EQUAL, low), Operator.And,
                    new ComparisonNode((DataSource) left.clone(), ComparisonOperator.SMALLER_EQUAL, high));
            return not ? new BinaryNode(null, Operator.Not, between) : between;
        }
        if (t.matches("IN")) {
            s.nextItem();
            s.expect("(");
            ComparisonOperator op = not ? ComparisonOperator.NOT_IN : ComparisonOperator.IN;
            // A subquery is matched against the values it returns; otherwise a comma list of
            // values is read.
            if (isSubqueryStart(s)) {
                QueryBody q = parseQueryBody(s, scope.getParserContext());
                s.expect(")");
                return new ExistsNode(left, op, q);
            }
            ExprList<DataSource> values = new ExprList<DataSource>();
            do {
                values.add(parseAdditive(s, scope));
            } while (comma(s));
            s.expect(")");
            return new ExistsNode(left, op, values);
        }
        if (t.matches("IS")) {
            s.nextItem();
            boolean isNot = false;
            if (s.peekItem().matches("NOT")) {
                s.nextItem();
                isNot = true;
            }
            // IS [NOT] DISTINCT FROM becomes a criterion that is tested against TRUE.
            if (s.peekItem().matches("DISTINCT")) {
                s.nextItem();
                s.expect("FROM");
                return new ComparisonNode(new ComparisonCriterion(null, left, parseAdditive(s, scope), isNot), ComparisonOperator.EQUAL,
                        new LiteralNode(ExprNode.trueNode()));
            }
            // The right side is a primary, as in IS NULL or IS NOT TRUE.
            return new ComparisonNode(left, isNot ? ComparisonOperator.IS_NOT : ComparisonOperator.IS, parsePrimary(s, scope));
        }
        return left;
    }

    private static DataSource parseAdditive(ExchangeStreamReader s, RecordSource scope) throws Exception {
        DataSource left = parseMultiplicative(s, scope);
        while (true) {
            Token t = s.peekItem();
            // "+", "-", "||" and "&" share one precedence level and nest to the left: "a - b + c"
            // is (a - b) + c.
            ArithmeticOperator op = t.type != TokenType.Operator ? null : t.text.equals("+") ? ArithmeticOperator.PLUS
                    : t.text.equals("-") ? ArithmeticOperator.MINUS : t.text.equals("||") ? ArithmeticOperator.CONCAT
                    : t.text.equals("&") ? ArithmeticOperator.BitwiseAND : null;
            if (op == null)
                return left;
            s.nextItem();
            left = new BinaryExpression(op, left, parseMultiplicative(s, scope));
        }
    }

    private static DataSource parseMultiplicative(ExchangeStreamReader s, RecordSource scope) throws Exception {
        DataSource left = parseUnary(s, scope);
        while (true) {
            Token t = s.peekItem();
            // "*", "/" and "%" bind tighter than the additive operators: "a + b * c" is a + (b *
            // c).
            ArithmeticOperator op = t.type != TokenType.Operator ? null : t.text.equals("*") ? ArithmeticOperator.MULTIPLY
                    : t.text.equals("/") ? ArithmeticOperator.DIVIDE : t.text.equals("%") ? ArithmeticOperator.MODULUS : null;
            if (op == null)
                return left;
            s.nextItem();
            left = new BinaryExpression(op, left, parseUnary(s, scope));
        }
    }

    private static DataSource parseUnary(ExchangeStreamReader s, RecordSource scope) throws Exception {
        Token t = s.peekItem();
        if (t.type == TokenType.Operator && (t.text.equals("-") || t.text.equals("+"))) {
            s.nextItem();
            Token n = s.peekItem();
            // A sign in front of a number is folded into the literal, as in "-5". "-x" becomes -1
            // * x, and "+x" is just x.
            if (n.type == TokenType.Number) {
                s.nextItem();
                return new ValueExpression(new ExprNode(DataType.NUMBER, (t.text.equals("-") ? "-" : "") + n.text));
            }
            DataSource operand = parseUnary(s, scope);
            return t.text.equals("+") ? operand
                    : new BinaryExpression(ArithmeticOperator.MULTIPLY, new LiteralNode(new ExprNode(DataType.NUMBER, "-1")), operand);
        }
        return parsePrimary(s, scope);
    }

    private static DataSource parsePrimary(ExchangeStreamReader s, RecordSource scope) throws Exception {
        Token t = s.peekItem();
        switch (t.type) {
        case Number:
            s.nextItem();
            return new ValueExpression(new ExprNode(DataType.NUMBER, t.text));
        case String:
            s.nextItem();
            return new ValueExpression(new ExprNode(DataType.STRING, t.text));
        case Parameter:
            s.nextItem();
            ParserContext ctx = scope == null ? null : scope.getParserContext();
            // With no context, every "?" becomes "@p1" and a named parameter keeps its name; with
            // a context, `addParameter` decides.
            return ctx == null ? new ParameterReference(t.text.equals("?") ? "@p1" : t.text) : ctx.addParameter(t.text);
        case End:
            throw s.findError(SqlMessages.get("Expected an expression but the statement ended prematurely."));
        default:
        }
        if (t.matches("(")) {
            // "(" followed by SELECT is a scalar subquery; any other "(" wraps a plain expression.
            if (isSubqueryStart(s)) {
                s.nextItem();
                QueryBody q = parseQueryBody(s, scope.getParserContext());
                s.expect(")");
                return new WrappedQueryExpression(q);
            }
            s.nextItem();
            DataSource e = parseExpression(s, scope);
            s.expect(")");
            return e;
        }
        if (t.matches("NULL")) {
            s.nextItem();
            return new ValueExpression(ExprNode.nullValue());
        }
        if (t.matches("TRUE") || t.matches("FALSE")) {
            s.nextItem();
            return new ValueExpression(t.matches("TRUE") ? ExprNode.trueNode() : ExprNode.falseNode());
        }
        if (t.matches("INTERVAL")) {
            s.nextItem();
            DataSource amount = parseUnary(s, scope);
            Token unit = s.nextItem();
            // The unit is matched by its index in `UNITS`, as in "INTERVAL 3 DAY"; a missing unit
            // text is looked up as "".
            int u = OsUtils.indexOf(UNITS, unit.text == null ? "" : unit.text);
            if (u < 0)
                throw s.findError(SqlMessages.format("Expected an interval unit but found [{0}].", SqlTokenizer.describe(unit)));
            return new CompoundExpression(false, amount, new ClauseBundle(IntervalUnit.values()[u], new ExprNode[0]), null);
        }
        // Clause words cannot begin a primary, so "SELECT FROM t" fails here.
        if (!isName(t) || (t.type == TokenType.Identifier && OsUtils.indexOf(CLAUSE_WORDS, t.text) >= 0))
            throw s.findError(SqlMessages.format("Syntax error near [{0}].", SqlTokenizer.describe(t)));
        s.nextItem();
        // Only an unquoted identifier followed by "(" is read as a function call.
        if (s.peekItem().matches("(") && t.type == TokenType.Identifier) {
            s.nextItem();
            ExprList args = new ExprList();
            boolean distinct = false;
            // "COUNT(*)" gets a wildcard argument, empty parentheses give no arguments, and
            // DISTINCT is accepted only before the first argument.
            if (s.peekItem().matches("*")) {
                s.nextItem();
                args.add(new WildcardExpression());
            } else if (!s.peekItem().matches(")")) {
                if (s.peekItem().matches("DISTINCT")) {
                    s.nextItem();
                    distinct = true;
                }
                do {
                    args.add(parseExpression(s, scope));
                } while (comma(s));
            }
            s.expect(")");
            // The function name is upper-cased before `convert` picks the node for it.
            NamedFunction f = new NamedFunction(t.text.toUpperCase(), args);
            f.setDistinct(distinct);
            return f.convert();
        }
        // Only one qualifier is read: "t.col" gives a column reference with qualifier t.
        if (s.peekItem().matches(".")) {
            s.nextItem();
            Token column = s.nextItem();
            if (!isName(column))
                throw s.findError(SqlMessages.format("Expected a column name but found [{0}].", SqlTokenizer.describe(column)));
            return new ColumnReference(t.text, column.text, null);
        }
        // A bare name that is not followed by "(" or "." becomes a `Literal` of its text.
        return new Literal(t.text);
    }
}
