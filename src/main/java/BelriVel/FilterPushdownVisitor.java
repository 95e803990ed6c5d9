/*
 * Decides which WHERE comparisons go to the data source and which must be applied afterwards as
 * post-filters. prepare resets per-statement state and looks up the table schema from the
 * statement's catalog name. visit then resolves each comparison's column against that schema and
 * checks the column's supported operators. An IN whose column supports equality is remembered, and
 * evaluate later reports it as fully pushed down.
 */
package BelriVel;

import java.util.HashSet;

public class FilterPushdownVisitor
  extends BasePushdownVisitor
{
  String catalogName;
  private TableSchema tableMetadata = null;
  

  /**
   * IN comparisons accepted for pushdown as equality; filled by canPushInAsEqual and cleared in
   * prepare so one statement's nodes do not carry into the next.
   */
  private final HashSet<ComparisonNode> inOperands = new HashSet();
  

  public FilterPushdownVisitor(EngineConnection connection)
  {
    super(connection);
  }
  
  @Override
  public PrepareResult prepare(PrepareContext prepcontext)
    throws Exception
  {
    this.catalogName = prepcontext.getStatement().getTable().getDefinition().getCatalog();
    this.tableMetadata = null;
    this.inOperands.clear();
    
    // With no catalog name the schema stays null for this statement.
    if (!OsUtils.isNullOrEmpty(this.catalogName)) {
      this.tableMetadata = ColumnMapper.findTable(connection, this.catalogName);
    }
    
    return super.prepare(prepcontext);
  }
  
  @Override
  protected boolean visit(DataSource columnSet, VisitState state)
  {
    // EXISTS nodes may be recorded as IN-as-equal but still fall through to the base visitor
    // below, and resolution failures are ignored.
    if ((columnSet instanceof ExistsNode)) {
      ExistsNode c = (ExistsNode)columnSet;
      

      MatchResult matchResult = new MatchResult();
      DataSource expression = c.getExpression();
      if ((expression instanceof ColumnExpression)) {
        try {
          ColumnMapper.resolveColumn((ColumnExpression)expression, matchResult, this.tableMetadata, "other:internalname");
          canPushInAsEqual(c, c.getOperator(), matchResult);
        } catch (ExecuteException e) {
          // unresolved columns are left to the base visitor
        }
      }
    }
    else if ((columnSet instanceof ComparisonNode)) {
      ComparisonNode node = (ComparisonNode)columnSet;
      
      ComparisonOperator opr = node.getOperator();
      MatchResult matchResult = new MatchResult();
      MatchResult rightColRef = new MatchResult();
      boolean canPushdown;
      try {
        // Pushdown needs the comparison to resolve, the left column to be known and its
        // supported-operators property to allow this operator; a resolution error counts as not
        // pushable.
        canPushdown = (ColumnMapper.resolveComparison(node, matchResult, rightColRef, this.tableMetadata, opr, "other:internalname")) && matchResult.columnInfo != null && (ColumnMapper.isOperatorSupported(matchResult.columnInfo.getProperty("other:supportedoperators"), opr));
      }
      catch (ExecuteException e) {
        canPushdown = false;
      }
      
      if (!canPushdown)
      {
        // When an IN can go down as equality, only the right-hand side is added as a post-filter;
        // otherwise the whole comparison is filtered afterwards.
        boolean canPushIn = canPushInAsEqual(node, opr, matchResult);
        
        if (canPushIn) {
          addPostFilter(node.getRight(), ClauseType.Where);
        } else {
          addPostFilter(columnSet, ClauseType.Where);
        }
      }
      return canPushdown;
    }
    
    return super.visit(columnSet, state);
  }
  

  @Override
  protected boolean visitOther(OtherExpression op, VisitState state)
  {
    return false;
  }
  
  @Override
  protected Object evaluate(ComparisonNode node, Query query, String ignoreFunctions)
    throws ExecuteException
  {
    if (this.inOperands.contains(node)) {
      return new PushdownResult(PushdownResult.Level.Ultimate);
    }
    
    return new PushdownResult(PushdownResult.Level.None);
  }
  
  /**
   * Accepts only IN on a resolved column that supports EQUAL, and records the node so evaluate
   * returns Ultimate for it.
   */
  private boolean canPushInAsEqual(ComparisonNode compOp, ComparisonOperator opr, MatchResult leftColRef) {
    if (opr != ComparisonOperator.IN) {
      return false;
    }
    
    ColumnInfo colInfo = leftColRef.getColumnInfo();
    if (colInfo == null) {
      return false;
    }
    
    if (!ColumnMapper.isOperatorSupported(colInfo.getProperty("other:supportedoperators"), ComparisonOperator.EQUAL)) {
      return false;
    }
    
    this.inOperands.add(compOp);
    return true;
  }
}
