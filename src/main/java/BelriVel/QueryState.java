/*
 * A select query that also carries a base query and an extra parameter reference, both cloned
 * along with the query.
 */
package BelriVel;

public class QueryState extends SelectQuery {

  public QueryState(ParserContext ac) {
    super((QueryBatch) ac);
  }
  
  private Query baseState;
  private ParameterReference extraState;
  
  public QueryState(Query aBaseState, ParameterReference aExtraState,
      ExprList<ColumnSet> aColumns, FunctionNode aFilter, FunctionNode aHaving,
      ExprList<JoinNode> aJoins, ExprList<DataSource> aTables,
      boolean aDistinct, ExprList<Query> aTernOps, ExprList<ParameterReference> aGroups, 
      boolean aConvertNestedQryToJoin, DataSource lastDataSource, DataSource firstDataSource, boolean aForceOuterJoinSequence, ParserContext ac) {
    super((QueryBatch) ac);
    // The given columns become the query's source list, together with the filter, having clause
    // and distinct flag. The base and extra states are kept alongside.
    NodeList<SourceNode> sources = new NodeList<SourceNode>();
    sources.addAll(aColumns);
    setSources(sources);
    setWhere(aFilter);
    setHaving(aHaving);
    setDistinct(aDistinct);
    baseState=aBaseState;
    extraState=aExtraState;
  }
  
  public ParameterReference getExtraState() {
    return extraState;
  }

  public Query getBaseState() {
    return baseState;
  }

  @Override
  public Object clone() {
    // Starts from an instance built with a null context and fills it through copyFrom.
    QueryState aQuery = new QueryState(null);
    aQuery.copyFrom(this);
    return aQuery;
  }
  
  @Override
  protected void copyFrom(RecordSource aRs) {
    super.copyFrom(aRs);
    QueryState aQuery = (QueryState) aRs;
    // Clones both states rather than sharing them, so each copy holds its own. The argument must
    // be a QueryState, or the cast fails.
    this.baseState=(aQuery.baseState==null)?null:(Query) aQuery.baseState.clone();
    this.extraState=(aQuery.extraState==null)?null:(ParameterReference) aQuery.extraState.clone();
  }  

}
