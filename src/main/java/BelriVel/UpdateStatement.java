/*
 * Parses and holds an UPDATE statement. The reading constructor consumes the first token and the
 * table name. It then reads either a SET list of column = value assignments, followed by optional
 * LIMIT, FROM and WHERE clauses, or a parenthesized column list assigned from a subquery. accept
 * walks the parsed parts in a fixed order, and clone builds an unparsed instance and copies every
 * part into it.
 */
package BelriVel;

/**
* Update statement.
*/
public class UpdateStatement extends RecordSource
{
    /**
    * Subquery supplying the values of an "UPDATE ... SET (...) = SELECT" query.
    */
    private QueryBody fromClause;
    
    /**
     * Target columns; in the assignment form each one carries its value expression, while in the
     * subquery form the values come from fromClause.
     */
    private ExprList<ColumnSet> columns;
    private FunctionNode whereClause;
    /**
     * Starts as an empty list and is replaced only by a FROM clause in the assignment form.
     */
    private ExprList<Query> fromSources = new ExprList<Query>();
    private LimitExpression limitClause;
    
    public LimitExpression getLimit()
    {
    	return limitClause;
    }

    public UpdateStatement(ParserContext qc) 
    {
    	super(qc);
    }

    public UpdateStatement(ExchangeStreamReader s, ParserContext qc) throws Exception 
    {
        super(qc);
        s.nextItem();
        parseTable(s);
        Token tNext = s.peekItem();
        
        // After the table name, either SET or an opening parenthesis must follow; any other token
        // fails, so UPDATE t WHERE gives "Incorrect syntax near 'WHERE'."
        if (tNext.matches("SET")) 
        {
        	s.nextItem();
            
	        if(s.peekItem().matches(Token.LEFT_PAREN.text))
	        {
	        	parseSet(s, qc);
	        }
	        else
	        {
	        	// Clauses are read in a fixed order: assignments, LIMIT, FROM, WHERE, then
	        	// trailing clauses, so a LIMIT has to come before FROM.
	        	parseAssignments(s);
	            
	            // Parse limit expression, if given:
	            limitClause = SqlParser.parseLimit(s, this);
	            // Parse from clause, if given:
	            tNext = s.peekItem();
                
	            if(tNext.matches("FROM"))
                {
                    s.nextItem();
                    SelectQuery selectQuery = new SelectQuery(null);
		            SqlParser.parseFrom(qc, selectQuery, s);
		            fromSources = selectQuery.getTables();
                }
			
			    whereClause = SqlParser.parseWhere(s, this);
		        SqlParser.parseTrailingClauses(this, s);
	        }
	     }
	     else if(tNext.matches(Token.LEFT_PAREN.text))
	     {
	     	parseSet(s, qc);
	     }
	     else
	     {
            throw s.findError(SqlMessages.format("Incorrect syntax near '{0}'.", new Object[] { tNext.text }));
         }
    }

    private void parseSet(ExchangeStreamReader s, ParserContext qc) throws Exception
    {
    	s.nextItem();
                
        // Parse columns clause (mandatory):
        columns = SqlParser.parseColumnList(s, this);

		s.expect(Token.RIGHT_PAREN.text);

	    // After the column list come an optional = and, when a subquery starts, the subquery;
	    // otherwise nothing more is read and fromClause stays null.
	    Token tNext = s.peekItem();
	    
	    if(tNext.matches("="))	
	    {
	    	s.nextItem();
		}
                
		// Values taken from a subquery
        if (SqlParser.isSubqueryStart(s)) 
        {
            fromClause = SqlParser.parseQueryBody(s, qc);
            // Counts must match: SET (a, b) = (SELECT x FROM u) fails, with one select column for
            // two targets.
            if (fromClause.getSources().size() != columns.size()) 
            {
                throw s.findError(SqlMessages.getText("SQL column count does not match."));
            }
            
            for (int i = 0; i < columns.size(); i++) 
            {
                // A * on either side at any position is rejected, with columns paired to select
                // items by index.
                if (columns.get(i).getName().equals("*") 
                    || ((ColumnSet) fromClause.getSources().get(i)).getName().equals("*")) 
                {
                    throw SqlMessages.createError("Column name '*' cannot be used for UPDATE-SELECT query.");
                }
            }
        }
        
    }

    @Override
	public void accept(AstVisitor visitor) throws Exception 
    {
        // Visit order: the statement, its table name, each column, the WHERE condition even when
        // null, the FROM tables, then the subquery.
        visitor.visitStatement(this);

        // Visit column definitions:
        visitor.visitTableName(qualifiedName);
        for (ColumnSet column : columns) 
        {
            visitor.visitColumn(column);
        }
        visitor.visitCondition(whereClause);

        //visit from clause
        if (fromSources != null) 
        {
            for (Query from : fromSources) 
            {
                visitor.visitTable(from);
            }
        }

        if (fromClause != null) 
        {            
            fromClause.accept(visitor);
        }
    }

    /**
     * @return the columns
     */
    @Override
    public ExprList<ColumnSet> getColumns() 
    {
        if (columns != null) 
        {
            return columns;
        }
        else 
        {
            return super.getColumns();
        }
    }

    /**
     * @param columns the columns to set
     */
    @Override
    public void setColumns(ExprList<ColumnSet> columns) 
    {
        this.columns = columns;
    }

    /**
     * @return the whereClause
     */
    @Override
    public FunctionNode getWhere() 
    {
        return whereClause;
    }

    /**
     * @param whereClause the whereClause to set
     */
    @Override
    public void setWhere(FunctionNode whereClause) 
    {
        this.whereClause = whereClause;
    }

    @Override
    public void addWhere(FunctionNode where) 
    {
        // New conditions are ANDed after existing ones: a = 1 plus b = 2 gives (a = 1) AND (b =
        // 2).
        if (this.whereClause == null) 
        {
            this.whereClause = where;
        }
        else 
        {
            this.whereClause = new LogicalCondition(this.whereClause, LogicalOperator.And, where);
        }
    }

    public void setAssignments(ExprList<ColumnSet> columns)
    {
        this.columns = columns;
    }

    @Override
    public ExprList getFields() 
    {
        return columns;
    }

    public QueryBody getFrom() 
    {
        return fromClause;
    }

    public ExprList<Query> getFromSources() 
    {
        return fromSources;
    }

    public void setFromSources(ExprList<Query> fromSources) 
    {
        this.fromSources = fromSources;
    }

    @Override
    public Object clone() 
    {
        // A null parser context is used; copyFrom then copies the base state and clones each part
        // of this statement.
        UpdateStatement update = new UpdateStatement(null);
        update.copyFrom(this);
        return update;
    }

    @Override
    protected void copyFrom(RecordSource from) 
    {
        super.copyFrom(from);
        UpdateStatement fromUpdate = (UpdateStatement)from;
        fromClause = (fromUpdate.fromClause == null) ? null : (QueryBody)fromUpdate.fromClause.clone();
        columns = (fromUpdate.columns == null) ? null : (ExprList<ColumnSet>)fromUpdate.columns.clone();
        whereClause = (fromUpdate.whereClause == null) ? null : (FunctionNode)fromUpdate.whereClause.clone();
        fromSources = (ExprList<Query>)fromUpdate.fromSources.clone();
    	limitClause = (fromUpdate.limitClause == null) ? null : (LimitExpression)fromUpdate.limitClause.clone();
    }

    private void parseTable(ExchangeStreamReader s) throws Exception 
    {
        Query n = SqlParser.parseTableName(s, parserContext);
        // A missing or empty name ends the parse with a premature-end error.
        if (OsUtils.isNullOrEmpty(n.getName())) 
        {
            throw s.findError(SqlMessages.getText("Expected table name but statement ended prematurely."));
        }
        else 
        {
        	tableName = n.getName();
        	name = tableName;
            // tableName and name keep the bare name, while qualifiedName is SQL text built from
            // the parsed table, schema and name.
            qualifiedName = Query.qualify(n.getTableName(), n.getSchema(), tableName).toSqlString();
        }
    }

    private void parseAssignments(ExchangeStreamReader s) 
    	throws Exception 
    {
        Token tNext = null;        
        columns = new ExprList<ColumnSet>();
        
        while (true) 
        {
            // Token captured before parsing so an error names the token where the bad expression
            // began.
            tNext = s.peekItem();
            DataSource expr = SqlParser.parseExpression(s, this);
            // Each item must be a comparison with a column on the left and = as the operator: 1 =
            // a fails the first check, and a > 1 gives "Expected '=' but found '>'."
            if (!(expr instanceof ComparisonNode) || !(((ComparisonNode)expr).getLeft() instanceof ColumnReference)) 
            {
                throw s.findError(SqlMessages.format("Expected column=value expression but found '{0}'.", new Object[] { tNext.text }));
            }
            if (((ComparisonNode)expr).getOperator() != ComparisonOperator.EQUAL) 
            {
                throw s.findError(SqlMessages.format("Expected '=' but found '{0}'.", 
                    new Object[] { ((ComparisonNode)expr).getOperatorText() }));
            }
            ComparisonNode eq = (ComparisonNode)expr;
            ColumnReference n = (ColumnReference)eq.getLeft();
            // The assignment is stored as a column reference that holds the right side as its
            // value.
            ColumnReference newCS = new ColumnReference(n.getTableName(), n.getName(), eq.getRight());
            columns.add(newCS);
            tNext = s.peekItem();
            if (!tNext.matches(",")) 
            {
                break;
            }
            s.nextItem();
        }        
    }
}
