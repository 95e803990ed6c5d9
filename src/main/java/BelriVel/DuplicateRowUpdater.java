/*
 * Runs an UPDATE for every row of a plan, to overwrite existing rows that match on their key
 * columns. buildUpdateStatement builds one parameterised UPDATE: key columns go into the WHERE
 * clause and the other columns into SET. execute parses that statement once and maps each of its
 * parameters to a column index and to a plan column. It then binds and executes the statement per
 * plan row while holding the context lock, and sums the update counts into the result.
 * Statement-level events, job logging and the restore of auto-commit wrap the whole loop.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Updates existing rows, matching them on their key columns, for each row of a plan.
 */
class DuplicateRowUpdater 
	extends AbstractWriteStatement 
{
  public DuplicateRowUpdater(ExecutionContext context, WriteLog table, int statementIndex) 
  {
    super(context, table, statementIndex);
  }
  
  /**
   * execute below does not call this method; it builds its SQL through buildUpdateStatement
   * instead.
   */
  @Override
  protected String buildStatement(Query query, ColumnInfo[] columnInfos, Integer[] params,
      ExecOptions execOptions) throws Exception 
  {
	 return null;
  }
   
  @Override
  public ExecResult execute(Plan plan, Query query, ColumnInfo[] columnInfos, Integer[] params,
	      ExecOptions execOptions) throws Exception 
  {
	  ExecResult execResult = new ExecResult();
	   {
		    String updateSql;
		    // The lock covers statement building, parsing and every per-row execution, so other
		    // work on the same context waits until all rows are updated.
		    synchronized (context.getLock())
		    {
		    	updateSql = buildUpdateStatement(query, columnInfos, params);
		    	
		    	NativeQuery updateQuery = NativeQuery.parse(updateSql);
		      
		      ParamList updateParams  = new ParamList();

		        SqlFormatter builder = context.getFormatter();
		        boolean stripTablePrefix = context.getSettings().stripTablePrefix;
		        List paramNames = new ArrayList();
		        // Names are kept in the statement's parameter order; each bound parameter uses
		        // either the raw name or the formatter's rendering, depending on stripTablePrefix.
		        for (ParameterReference exp : updateQuery.getStatement().getParameters()) {
		          paramNames.add(exp.getName());
		          updateParams.add(new NamedParam(stripTablePrefix ? exp.getName() : exp.format(builder), null));
		        }
		        ColumnInfo[] batchColumnInfo = plan.getColumns();
		        
		        // Maps each WHERE/SET parameter to the position of its "p<index>" entry in params.
		        int[] bindIndex = new int[updateParams.size()];  
		        for (int k = 0; k < updateParams.size(); k++)
		        {
		        	String pname =  (String)paramNames.get(k);
		        	bindIndex[k] =-1;
		        	for (int h=0; h<params.length; h++)
		            {
		        		// Compares the name from its second character, skipping the marker,
		        		// against "p" plus the column index. For example, "@p2" matches when
		        		// params[h] is 2, and bindIndex then holds h.
		        		if (OsUtils.regionMatches(pname, 1, "p" + params[h], 0))
		        		{
		        			bindIndex[k] = h;
		        			break;
		        		}
		            }           
		        }
		        
		        int[] planColumnIndex = new int[columnInfos.length]; 
		        for (int p=0; p<params.length; p++)
		        {
		        	// A column name that is not among the plan's columns under matchMode yields
		        	// -1, and its parameter is later bound as null.
		        	int	index = StatementEvents.findColumn(plan.getColumns(), columnInfos[p].getName(), execOptions.matchMode);
		        	planColumnIndex[p] =index;
		        }     
		        
		        ExecuteRequest bulkRequest = new ExecuteRequest(updateQuery, 1);

				// The current auto-commit is saved so that the finally block can restore it
				// whether the rows succeed or fail.
				boolean originalAutoCommit = context.getAutoCommit();
				JobInfo job;
				boolean isJobLevel;

				try { 					
					job = JobTracker.INSTANCE.getJob(context.getJobId());
					// Per-parameter logging is built only when a logger exists and level 5 is
					// enabled for this job; isJobLevel also guards the success log after the loop.
					isJobLevel = (logger !=null) && logger.isEnabled(5, job);
					StatementEvents.beforeExecute(context, true, execOptions.listener, logger);
					context.beginStatement(query, execOptions);
					
					 // Each plan row gets its own prepare and execute, and the row's update count
					 // is added to affectedRows.
					 while (plan.next())
					 {
						 PreparedRequest preparedUpdate = null;
						 Plan updatePlan = null;
						 try {
							    StringBuilder setValues =null;
							        
						        for (int i = 0; i < bindIndex.length; i++) {

						        	NamedParam   param         =updateParams.get(i);
									Object value = null;
									ColumnInfo batchColInfo=null;
									// The value and its plan column info are looked up only when
									// the column was found in the plan; otherwise the value stays
									// null. The data type always comes from columnInfos.
									if (planColumnIndex[params[bindIndex[i]]] != -1)
							        {
										 batchColInfo = batchColumnInfo[planColumnIndex[params[bindIndex[i]]]];
										 value =plan.getValue(planColumnIndex[params[bindIndex[i]]]);										
									}
									param.setValue(value);	
									param.setDataType(columnInfos[params[bindIndex[i]]].getDataType());
									
									if (isJobLevel) 
								      {
								        if (setValues == null)
								        	setValues = new StringBuilder();
								        else
								        	setValues.append(", ");
      
								        if (batchColInfo == null)
								        	setValues.append(ErrorMessageCatalog.format("[Parameter Column:{0}, DataType:{1}, Value:{2}]", new Object[] {param.getName(), "<UNKNOWN>", "<NULL>"}));
								        else
								        	setValues.append(ErrorMessageCatalog.format("[Parameter Column:{0}, DataType:{1}, Value:{2}]", new Object[] { batchColInfo.getName(), batchColInfo.getDataType(), (value == null) ? "<NULL>" : value }));
								      }
						        }            
						        if (isJobLevel)
							    logger.log(5, job, ErrorMessageCatalog.format("Prepared Parameters: {0}.", new Object[] { setValues.toString() }));

						        // The prepared request and its result plan are created per row and
						        // closed in the finally block, even when execution throws.
						        preparedUpdate = context.prepare(bulkRequest);
						        updatePlan = context.executeRequest(preparedUpdate, updateParams, 0);
						        execResult.affectedRows = execResult.affectedRows + updatePlan.getUpdateCount();
						      }
						      catch (Exception e) {
								 if (logger != null) 
							      {
							        logger.logLazy(2, job, () -> {
							          return OsUtils.formatMessage("Updating duplicate row is failed. Error:{0}", true, new Object[] {OsUtils.errorMessage(e)});
							        });
							      }
							      // The first failing row stops the loop after the error is logged
							      // at level 2. The outer catch then reports it through
							      // onExecuteError and rethrows it.
							      throw e;
						      }
						      finally
						      {
						        if (updatePlan != null) {
						          updatePlan.close();
						        }
						        if (preparedUpdate != null) {
						          preparedUpdate.close();
						        }
						      }
					 	}
						
					  context.endStatement(query, execOptions);      
					  StatementEvents.afterExecute(context, true, execOptions.listener, logger);
					}
					catch (Exception e) {
						StatementEvents.onExecuteError(context, true, execOptions.listener, logger, e);
						throw e;
					}
					finally {
						StatementEvents.restoreAutoCommit(context, originalAutoCommit);
					}
				
				    if (isJobLevel)
			    	logger.logFormat(5, job, "Updating duplicate row is successful. Effected Row: {0}", Integer.valueOf(execResult.affectedRows));
				
		    }
		   
    }
    return execResult;
    }
   
    

	 protected String buildUpdateStatement(Query query, ColumnInfo[] columnInfos, Integer[] params)
			    throws Exception
		{
		   
		    UpdateStatement update = new UpdateStatement(null);
		    ExprList exprList = new ExprList();
		    FunctionNode where = null;      

		    for (int i = 0; i < params.length; i++)
		    {
		    	// Entries of -1 in params are skipped, so those columns appear in neither SET nor
		    	// WHERE.
		    	if (params[i] != -1)
		    	{
		    		ColumnInfo columnInfo = columnInfos[params[i]];
		        
		    		if (columnInfo.isKey()) 
		    		{
		    			ComparisonNode cond = new ComparisonNode(new ColumnNode(columnInfo.getName()), ComparisonOperator.EQUAL, new ParameterReference("@p" + params[i]));
		    			if (where == null)
		    			{
		    				where = cond;
		    			} else 
		    			{
		    				where = new LogicalNode(where, LogicalOperator.And, cond);
		    			}
		    		} else 
		    		{
		    		    // Other columns go into the SET list.
		    			ColumnNode field = new ColumnNode(columnInfo.getName(), new ParameterReference("@p" + params[i]));
		    			exprList.add(field);
		    		}
		    	}
		    }

		    update.setAssignments(exprList);        
		    update.setTable(query);
		    update.setWhere(where);

		    SqlWriter writer = SqlWriter.create();
		    writer.write(update);
		    return writer.getSql();
		}	
	
	
	
	
}
