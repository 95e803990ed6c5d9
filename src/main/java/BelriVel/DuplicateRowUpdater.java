package BelriVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Updates existing rows, matching them on their key columns, for each row of a plan.
 */
class DuplicateRowUpdater 
	extends AbstractWriteStatement 
{
  public DuplicateRowUpdater(ExecutionContext context2, Table table, int options) 
  {
    super(context2, table, options);
  }
  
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
		    String where;
		    synchronized (context.getLock())
		    {
		    	where = buildWhereClause(query, columnInfos, params);
		    	
		    	NativeQuery whereQuery = NativeQuery.parse(where);
		      
		      ParamList whereExpressions  = new ParamList();

		        SqlFormatter builder = context.getFormatter();
		        boolean stripTablePrefix = context.getSettings().stripTablePrefix;
		        List paramNames = new ArrayList();
		        for (NubReference exp : whereQuery.getStatement().getParameters()) {
		          paramNames.add(exp.getName());
		          whereExpressions.add(new NamedParam(stripTablePrefix ? exp.getName() : exp.format(builder), null));
		        }
		        ColumnInfo[] batchColumnInfo = plan.getColumns();
		        
		        // Maps each WHERE/SET parameter to the position of its "p<index>" entry in params.
		        int[] bindIndex = new int[whereExpressions.size()];  
		        for (int k = 0; k < whereExpressions.size(); k++)
		        {
		        	String pname =  (String)paramNames.get(k);
		        	bindIndex[k] =-1;
		        	for (int h=0; h<params.length; h++)
		            {
		        		if (OsUtils.regionMatches(pname, 1, "p" + params[h], 0))
		        		{
		        			bindIndex[k] = h;
		        			break;
		        		}
		            }           
		        }
		        
		        int[] bindIndex2 = new int[columnInfos.length]; 
		        for (int p=0; p<params.length; p++)
		        {
		        	int	index = StatementEvents.findColumn(plan.getColumns(), columnInfos[p].getName(), execOptions.matchMode);
		        	bindIndex2[p] =index;
		        }     
		        
		        ExecuteRequest bulkRequest = new ExecuteRequest(whereQuery, 1);

				boolean originalAutoCommit = context.getAutoCommit();
				JobInfo ctx;
				boolean isJobLevel;

				try { 					
					ctx = JobTracker.INSTANCE.getJob(context.getJobId());
					isJobLevel = (logger !=null) && logger.isEnabled(5, ctx);
					StatementEvents.beforeExecute(context, true, execOptions.listener, logger);
					context.beginStatement(query, execOptions);
					
					 while (plan.next())
					 {
						 PreparedRequest plannedInsert = null;
						 Plan plannedInsertPlan = null;
						 try {
							    StringBuilder setValues =null;
							        
						        for (int i = 0; i < bindIndex.length; i++) {

						        	NamedParam   param         =whereExpressions.get(i);
									Object value = null;
									ColumnInfo batchColInfo=null;
									if (bindIndex2[params[bindIndex[i]]] != -1)
							        {
										 batchColInfo = batchColumnInfo[bindIndex2[params[bindIndex[i]]]];
										 value =plan.getValue(bindIndex2[params[bindIndex[i]]]);										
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
							    logger.log(5, ctx, ErrorMessageCatalog.format("Prepared Parameters: {0}.", new Object[] { setValues.toString() }));

						        plannedInsert = context.prepare(bulkRequest);
						        plannedInsertPlan = context.executeRequest(plannedInsert, whereExpressions, 0);
						        execResult.affectedRows = execResult.affectedRows + plannedInsertPlan.getUpdateCount();
						      }
						      catch (Exception e) {
								 if (logger != null) 
							      {
							        final Exception ex = e;
							        logger.logLazy(2, ctx, () -> {
							          return OsUtils.formatMessage("Updating duplicate row is failed. Error:{0}", true, new Object[] {OsUtils.errorMessage(ex)});
							        });
							      }
							      throw e;
						      }
						      finally
						      {
						        if (plannedInsertPlan != null) {
						          plannedInsertPlan.close();
						        }
						        if (plannedInsert != null) {
						          plannedInsert.close();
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
			    	logger.logFormat(5, ctx, "Updating duplicate row is successful. Effected Row: {0}", Integer.valueOf(execResult.affectedRows));
				
		    }
		   
    }
    return execResult;
    }
   
    

	 protected String buildWhereClause(Query query, ColumnInfo[] columnInfos, Integer[] params)
			    throws Exception
		{
		   
		    UpdateStatement update = new UpdateStatement(null);
		    ExprList exprList = new ExprList();
		    FunctionNode where = null;      

		    for (int i = 0; i < params.length; i++)
		    {
		    	if (params[i] != -1)
		    	{
		    		ColumnInfo columnInfo = columnInfos[params[i]];
		        
		    		if (columnInfo.isKey()) 
		    		{
		    			ComparisonNode cond = new ComparisonNode(new ColumnNode(columnInfo.getName()), ComparisonOperator.EQUAL, new NubReference("@p" + params[i]));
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
		    			ColumnNode field = new ColumnNode(columnInfo.getName(), new NubReference("@p" + params[i]));
		    			exprList.add(field);
		    		}
		    	}
		    }

		    update.setAssignments(exprList);        
		    update.setTable(query);
		    update.setWhere(where);

		    SqlWriter filterBuilder = SqlWriter.create();
		    filterBuilder.write(update);
		    String filter = filterBuilder.getSql();
		    return filter;
		}	
	
	
	
	
}
