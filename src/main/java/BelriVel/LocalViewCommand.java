/*
 * Runs a local-view statement through the query executor. When status reporting is on, it also
 * tells the status callback which kind of local-view statement ran.
 */
package BelriVel;

class LocalViewCommand extends BaseStatement {

  @Override
  public Plan execute() throws Exception {
    Plan plan = super.execute();
    // Status 4096 is reported after the base execution. A statement that matches none of create,
    // alter or drop of a local view is reported as "Unknown".
    if (statusEnabled) {
      String aStatement="Unknown";
      if (statement.getCreateLocalView()!=null) {
        aStatement="CREATE LOCAL VIEW";
      } else if (statement.getAlterLocalView()!=null) {
        aStatement="ALTER LOCAL VIEW";
      } else if (statement.getDropStatement()!=null && StringUtil.equalsIgnoreCase(statement.getDropStatement().getKind(), "LOCAL VIEW")) {
        aStatement="DROP LOCAL VIEW";
      }
      statusCallback.reportStatus(4096, aStatement);
    }
    return plan;
  }
  
  @Override
  public Plan createPlan() throws Exception {
    ExecuteRequest aRequest=new ExecuteRequest(statement, parameters, null, null);
    QueryExecutor aQuery=getExecutor();
    // The execution result is kept in the inherited result field before the plan is built from it.
    result=aQuery.execute(aRequest);
    return aQuery.buildPlan(result, query, context);
  }

}
