/*
 * Runs a query along one of two routes. Schema-only SQL, on a connection that has not enabled
 * SupportSchemaOnlyQuery, gets a SchemaPlan built from column metadata without calling the
 * provider. Any other SQL is sent as an ExecuteRequest through the provider, and the response
 * becomes the returned plan.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;

public class CoreQuery extends QueryBase
{
	@Override
	public void init() throws Exception
	{
		initFilter();

		initColumns();
	}

	@Override
	public Plan execute() throws Exception
	{
		// The option defaults to false, so schema-only SQL takes this branch unless the connection
		// turns the option on.
		if ((SchemaQueryDetector.isSchemaOnly(sql) &&
			!connection.getBoolean(ResolutionMode.SupportSchemaOnlyQuery, false)))
		{
			NativeQuery nativeQuery = query;
			
			TableReference table = getTableReference();
			Hashtable<String, TableSchema> types = new Hashtable<String, TableSchema>();
			
			if(table != null && table.getName() != null)
			{
				ColumnQueryOptions params = new ColumnQueryOptions();
				params.includeIndexes = false;
				params.includeKeys = false;
				params.includeHidden = false;
				params.useCache = false;
				
				
				ColumnInfo [] columns = connection.getColumns(table.getTableName(), table.getSchema(), table.getName(), params);
				
				
				NodeList list = new NodeList();
				
				for(int j=0; j < columns.length; j++)
				{
					if(columns[j].isVisible())
					{
						list.add(new ColumnExpression(columns[j].getName()));
					}
				}
				
				// If no column is visible, the original statement is kept and the type map stays
				// empty.
				if(list.size() > 0)
				{					
					SelectQuery q = new SelectQuery(null);
					q.setSources(list);
					q.setPrimaryTable(primaryTable);
					
					nativeQuery = new NativeQuery(q);

					// Column types are keyed by the lowercased table name.
					types.put(table.getName().toLowerCase(), new TableSchema(columns));
				}				
			}		
			
			SchemaPlan p = new SchemaPlan(connection, nativeQuery.getStatement(), new ArrayList());	
			p.setColumnTypes(types);
			
			return p;
		}
		else
		{
			return executeQuery();
		}
	}

	@Override
	public void setQuery(NativeQuery query) throws Exception
	{
		super.setQuery(query);
	}

	@Override
	protected Plan executeQuery() throws Exception
	{
		QueryProvider provider = getProvider();

		ExecuteRequest r = new ExecuteRequest(query, getParameters(), null, null);

		int maxSize = getMaxSize();

		// The response is stored in the inherited field before the plan is built from it.
		response = provider.send(r);
		return provider.createPlan(response, context, maxSize);
	}
}
