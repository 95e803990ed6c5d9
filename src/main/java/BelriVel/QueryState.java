package BelriVel;

public class QueryState extends SelectQuery {

  public QueryState(ParserContext ac) {
    super((QueryBatch) ac);
  }
  
  private Query baseState;
  private NubReference extraState;
  
  public QueryState(Query aBaseState, NubReference aExtraState,
      ExprList<ColumnSet> aColumns, FunctionNode aFilter, FunctionNode aHaving,
      ExprList<JoinNode> aJoins, ExprList<DataSource> aTables,
      boolean aDistinct, ExprList<Query> aTernOps, ExprList<NubReference> aGroups, 
      boolean aConvertNestedQryToJoin, DataSource lastDataSource, DataSource firstDataSource, boolean aForceOuterJoinSequence, ParserContext ac) {
    super((QueryBatch) ac);
    NodeList<SourceNode> sources = new NodeList<SourceNode>();
    sources.addAll(aColumns);
    setSources(sources);
    setWhere(aFilter);
    setHaving(aHaving);
    setDistinct(aDistinct);
    baseState=aBaseState;
    extraState=aExtraState;
  }
  
  public NubReference getExtraState() {
    return extraState;
  }

  public Query getBaseState() {
    return baseState;
  }

  @Override
  public Object clone() {
    QueryState aQuery2 = new QueryState(null);
    aQuery2.copyFrom(this);
    return aQuery2;
  }
  
  @Override
  protected void copyFrom(RecordSource aRs2) {
    super.copyFrom(aRs2);
    QueryState aQuery2 = (QueryState) aRs2;
    this.baseState=(aQuery2.baseState==null)?null:(Query) aQuery2.baseState.clone();
    this.extraState=(aQuery2.extraState==null)?null:(NubReference) aQuery2.extraState.clone();
  }  

}
