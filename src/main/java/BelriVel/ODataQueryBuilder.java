/*
 * Builds Graph-style OData request URLs from a parsed statement. collectFilter flattens the filter
 * into a parameters map, and initialize loads the connection, query, templates, reference column
 * and default user and group. buildUrlPath then joins the base URL, a user or group prefix and a
 * path chosen by the operation. While building, the path methods also set state that callers read
 * afterwards through getters: entityRef, entitySet, needsExpansion, calendarRange and
 * propertyNames. initialize must run before buildUrlPath, because the path methods read the query,
 * connection, entityName and templates it sets.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ODataQueryBuilder extends UrlBuilderBase
{
	/**
	 * Maps lowercased column names to filter values. Only equality comparisons, or any comparison
	 * on a column ending in _datetime, are recorded, and a later value for the same name
	 * overwrites an earlier one.
	 */
	public Hashtable<String, String> parameters = new Hashtable<String, String>();

	private NativeQuery query = null;
	/**
	 * Reference column for the entity, or null; when its filter value is present, it fills the
	 * template expansion URL.
	 */
	ColumnInfo property = null;

	private SourceRow templates;
	private String defaultUserId;
	private String defaultGroupId;
	private String itemId = null;

	private String entityName;
	/**
	 * Starts empty; the path builders set it to entityhref, id or direct, and one case resets it
	 * to empty.
	 */
	private String entityRef = "";
	/**
	 * Stays empty unless a path builder marks the result as EntitySet or Singleton.
	 */
	private String entitySet = "";
	private String calendarRange = "";
	private boolean needsExpansion = false;

	private boolean delegated;
	private boolean supported = true;
	/**
	 * Filter columns consumed by the URL path, returned by getPropertyNames. Entries accumulate
	 * across calls and may repeat.
	 */
	private ArrayList<String> propertyNames = new ArrayList<String>();

	private EngineConnection connection;

	/**
	 * Collects the filter into parameters straight away; initialize must still be called before
	 * any path is built.
	 */
	public ODataQueryBuilder(DataSource source) throws EngineException
	{
		setFormatDates(true);
		setDateFormat("yyyy-MM-dd'T'HH:mm:ss.fffZ");

		collectFilter(source);
	}

	public ODataQueryBuilder()
	{
		setFormatDates(true);
		setDateFormat("yyyy-MM-dd'T'HH:mm:ss.fffZ");
	}

	public void initialize(ActionContext ctxt) throws EngineException
	{
		// Connection and query are read from the context under the keys connection and query and
		// are cast without checks.
		connection = (EngineConnection)ctxt.get("connection");
			
		query = (NativeQuery)ctxt.get("query");
		
		entityName = query.getStatement().getTableName();

		templates = ColumnMapper.getTemplates(connection, connection.getCatalog(), connection.getSchema(), entityName, true, false);  
				
		tableDefinition = ColumnMapper.getTableDefinition(connection, entityName);

		// Runs after tableDefinition is assigned, because its missing-owner check reads that
		// definition.
		loadConnectionDefaults(ctxt);

		property = ReferenceUtil.getReferenceColumn(connection, entityName);

		// For updates and deletes, the target id is read from the WHERE clause here;
		// buildUpdatePath looks for it again if this finds nothing.
		if(query.getOperation() == StatementKind.UPDATE || query.getOperation() == StatementKind.DELETE)
		{
			itemId = ColumnMapper.getFilterValue((DataSource)query.getStatement().getCondition(), "id");
		}

		if(query.getOperation() == StatementKind.SELECT && StringUtil.equalsIgnoreCase(entityName, "MessageAttachments"))
		{
			addOption("ExpandAll");
		}
	}

	/**
	 * For EventInstances, an eventid filter wins over id; otherwise the id filter is used, and
	 * null is returned when neither is present.
	 */
	public String getKeyValue(String entityName)
	{
		if(StringUtil.equalsIgnoreCase(entityName, "EventInstances"))
		{
			if(parameters.containsKey("eventid"))
				return parameters.get("eventid");
		}

		if(parameters.containsKey("id"))
			return parameters.get("id");

		return null;
	}

	/**
	 * Mirrors getKeyValue but returns the parameter name instead of its value, so the two always
	 * agree on which key was chosen.
	 */
	public String getKeyName(String entityName)
	{
		if(StringUtil.equalsIgnoreCase(entityName, "EventInstances"))
		{
			if(parameters.containsKey("eventid"))
				return "eventid";
		}
		if(parameters.containsKey("id"))
			return "id";

		return null;
	}

	/**
	 * Produces StartDateTime=<start>&EndDateTime=<end>& with both values reformatted. The trailing
	 * & lets more query text follow, and callers run applyDateWindow first so that both keys
	 * exist.
	 */
	public String buildDateRange() throws EngineException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("StartDateTime=");
		sb.append(DateFormatter.parse(parameters.get("start_datetime"), false, true).format("yyyy-MM-dd'T'HH:mm:ss.fffZ"));
		sb.append("&EndDateTime=");
		sb.append(DateFormatter.parse(parameters.get("end_datetime"), false, true).format("yyyy-MM-dd'T'HH:mm:ss.fffZ"));
		sb.append("&");

		return sb.toString();
	}

	/**
	 * Recurses only through AND nodes, so conditions under OR, NOT or other node kinds never reach
	 * parameters. Either operand order works: Id = 'a' and 'a' = Id both store parameters[id] = a.
	 */
	public void collectFilter(DataSource filter) throws EngineException
	{
		if(filter instanceof LogicalExpression && ((LogicalExpression)filter).getOperator() == LogicalOperator.And)
		{
			LogicalExpression op = (LogicalExpression)filter;
			collectFilter(op.getLeft());
			collectFilter(op.getRight());
		}
		else if(filter instanceof ComparisonExpression)
		{
			ComparisonExpression binary = (ComparisonExpression)filter;

			if((binary.getLeft() instanceof ColumnExpression) && (binary.getRight() instanceof ValueExpression))
			{
				String cname = ((ColumnExpression)(binary.getLeft())).getName();
				String value = ((ValueExpression)(binary.getRight())).getType().asString((String)null);

				// Values that convert to null are skipped, and non-equality operators count only
				// for _datetime columns, which keep the window bounds.
				if(value != null && (binary.getOperator() == ComparisonOperator.EQUAL || cname.toLowerCase().endsWith("_datetime"))) parameters.put(cname.toLowerCase(), value);
			}
			else if((binary.getRight() instanceof ColumnExpression) && (binary.getLeft() instanceof ValueExpression))
			{
				String cname = ((ColumnExpression)(binary.getRight())).getName();
				String value = ((ValueExpression)(binary.getLeft())).getType().asString((String)null);

				if(value != null && (binary.getOperator() == ComparisonOperator.EQUAL || cname.toLowerCase().endsWith("_datetime"))) parameters.put(cname.toLowerCase(), value);
			}
		}
	}

	/**
	 * Every comparison is classed PSEUDO regardless of its column or operator.
	 */
	@Override
	protected FilterMode getFilterType(ComparisonExpression filter)
	{
		return FilterMode.PSEUDO;
	}

	public String buildUrlPath() throws EngineException
	{	
		
		// Delegated MessageAttachments requests are built entirely by GraphRequestBuilder and skip
		// the user-prefix and per-operation path logic below.
		if(delegated && StringUtil.equalsIgnoreCase("MessageAttachments", entityName))
		{			
			GraphRequestBuilder api = new GraphRequestBuilder(connection);
			api.setMethod("GET");
			api.setEntity("MessageAttachments");
			api.setDelegated(delegated);
			api.setQuery(query);
			
			String [] parts = api.getPathParameters();
			boolean isAllUsers = (StringUtil.equalsIgnoreCase("AllUsers", connection.getProperty("DefaultUser")) ? true : false);
			
			if(isAllUsers)
			{
				api.setAllUsers();
			}
			
			// When the builder needs exactly one path parameter and it is UserId, that parameter
			// is filled from getUserId.
			if(parts.length == 1 && StringUtil.equalsIgnoreCase(parts[0], "UserId"))
				api.setParameter("UserId", getUserId());
			
			entityRef = "entityhref";
			entitySet = "EntitySet";
			needsExpansion = true;
			
			return api.build();
		}		
	
		// buildUserPath runs before buildPath, so the select path can overwrite the entityRef and
		// needsExpansion values that the user prefix set.
		return GraphUrlUtil.getBaseUrl(connection) + buildUserPath() + buildPath();
	}
	
	/**
	 * Resolution order: the UserId filter, then the connection UserId, then DefaultUser. Without a
	 * connection, only the defaultUserId captured by loadConnectionDefaults is used.
	 */
	protected String getUserId()
	{
		String userId = ColumnMapper.getFilterValue((DataSource)query.getStatement().getCondition(), "UserId");
		
		if(!StringUtil.isNullOrEmpty(userId))
			return userId;
		
		String defaultUser = null;
		if(connection != null)
		{
			defaultUser = connection.getProperty("UserId");	
			
			if(!StringUtil.isNullOrEmpty(defaultUser))
				return defaultUser;
			
			defaultUser = connection.getProperty("DefaultUser");
			
			// CurrentUser stands for no explicit user, so null is returned rather than that
			// literal.
			if(!StringUtil.isNullOrEmpty(defaultUser) && defaultUser.equalsIgnoreCase("CurrentUser"))
					return null;	
						
			return defaultUser;
		}
		else
		{
			if(StringUtil.isNullOrEmpty(userId) && !StringUtil.isNullOrEmpty(defaultUserId))
			{				
				return defaultUserId;
			}
		}		
		
		return null;
	}
	

	/**
	 * Returns a prefix of "", "me/", "users/<id>/" or "groups/<id>/", and may also set
	 * needsExpansion and entityRef. The users entity never gets a prefix.
	 */
	protected String buildUserPath()
	{		
		if(StringUtil.equalsIgnoreCase(entityName, "users"))
			return "";

		String urlPath = "";		
		String defaultUser = null; 
		String defaultGroup = null;		
		String userId = ColumnMapper.getFilterValue((DataSource)query.getStatement().getCondition(), "UserId");
		String groupId = ColumnMapper.getFilterValue((DataSource)query.getStatement().getCondition(), "GroupId");			
		boolean isGroup = entityName.equalsIgnoreCase("groups");
		
		// With a connection, its UserId and GroupId fill in only what the filter left empty.
		// DefaultUser and DefaultGroups are used only in comparisons with CurrentUser and
		// AllGroups.
		if(connection != null)
		{
			defaultUser  = connection.getProperty("DefaultUser");
			defaultGroup = connection.getProperty("DefaultGroups");

			if(StringUtil.isNullOrEmpty(userId))
				userId  = connection.getProperty("UserId");

			if(StringUtil.isNullOrEmpty(groupId))
				groupId = connection.getProperty("GroupId");
		}
		else
		{
			if(StringUtil.isNullOrEmpty(userId) && !StringUtil.isNullOrEmpty(defaultUserId))
			{
				userId = defaultUserId;
			}

			if(StringUtil.isNullOrEmpty(groupId) && !StringUtil.isNullOrEmpty(defaultGroupId))
			{
				groupId = defaultGroupId;
			}
		}
		
		boolean hasCalendarId = !StringUtil.isNullOrEmpty(ColumnMapper.getFilterValue((DataSource)query.getStatement().getCondition(), "CalendarId"));
		boolean hasParentFolder = !StringUtil.isNullOrEmpty(ColumnMapper.getFilterValue((DataSource)query.getStatement().getCondition(), "ParentFolderId"));
		
		// True when DefaultGroups is empty or equals AllGroups ignoring case; for example,
		// DefaultGroups=Mine gives false.
		boolean isAllGroups = !StringUtil.isNullOrEmpty(defaultGroup) && !defaultGroup.equalsIgnoreCase("AllGroups") ? false : true;

		// The groups entity gets me/ only in non-delegated mode with a specific DefaultGroups
		// value; otherwise it gets no prefix.
		if(isGroup)
		{
			if (isAllGroups)
			{
				return "";
			}
			else if (!delegated)
			{
				needsExpansion = true;
				entityRef = "entityhref";

				return "me/";
			}
			else
				return "";
		}

		// True when DefaultUser is empty or equals CurrentUser ignoring case.
		boolean isCurrentUser = !StringUtil.isNullOrEmpty(defaultUser) && !defaultUser.equalsIgnoreCase("CurrentUser") ? false : true;

		// Non-delegated current-user mode: an explicit user wins except for groupmembers. A group
		// id maps to groups/<id>/ unless the entity is calendars or a CalendarId filter exists, in
		// which case the prefix falls back to me/.
		if(isCurrentUser && !delegated)
		{
			needsExpansion = true;
			entityRef = "entityhref";
			
			// Mail folders filtered by a parent folder leave entityRef empty.
			if(hasParentFolder && entityName.equalsIgnoreCase("mailfolders"))
			{
				entityRef = "";
			}

			if(!StringUtil.isNullOrEmpty(userId) && !StringUtil.equalsIgnoreCase(entityName, "groupmembers"))
			{
				urlPath += "users/" + StringUtil.urlEncode(userId) + "/";
			}
			else
			{
				if(!StringUtil.isNullOrEmpty(groupId))
				{
					if(!entityName.equalsIgnoreCase("calendars") && !hasCalendarId)
						urlPath += "groups/" + StringUtil.urlEncode(groupId) + "/";
					else
						urlPath += "me/";
				}
				else
				{
					urlPath += "me/";
				}
			}

		}
		else if((tableDefinition.hasColumn("userId") || tableDefinition.hasColumn("groupId")) && !StringUtil.isNullOrEmpty(userId) && !"me".equals(userId))
		{
			needsExpansion = true;
			entityRef = "entityhref";			
			
			// userId is non-empty in this branch, so the group choices below are reached only for
			// groupmembers.
			if(!StringUtil.isNullOrEmpty(userId) && !StringUtil.equalsIgnoreCase(entityName, "groupmembers"))
			{
				urlPath += "users/" + StringUtil.urlEncode(userId) + "/";
			}
			else if (!StringUtil.isNullOrEmpty(groupId))
			{
				if (entityName.equalsIgnoreCase("calendars"))
				{
					// For calendars with a group id, a delegated request without all-groups mode
					// gets no prefix at all.
					if(isAllGroups || !delegated)
						urlPath += "me/";
				}
				else if (entityName.equalsIgnoreCase("events") && hasCalendarId)
				{
					if(!StringUtil.isNullOrEmpty(userId))
						urlPath += "users/" + StringUtil.urlEncode(userId) + "/";	
					else
						urlPath += "me/";	
				}
				else
				{
					urlPath += "groups/" + StringUtil.urlEncode(groupId) + "/";
				}
			}
		}
		else if(StringUtil.isNullOrEmpty(groupId))
		{		
			if(!StringUtil.isNullOrEmpty(userId))
				urlPath += "users/" + StringUtil.urlEncode(userId) + "/";
			else
				urlPath += "me/";
		}
		else
		{
			// Reached when a group id exists but the table lacks owner columns or the user is
			// empty or me. The same choice order as the branch above applies.
			needsExpansion = true;
			entityRef = "entityhref";			
			if(!StringUtil.isNullOrEmpty(userId) && !StringUtil.equalsIgnoreCase(entityName, "groupmembers"))
			{
				urlPath += "users/" + StringUtil.urlEncode(userId) + "/";
			}
			else if (!StringUtil.isNullOrEmpty(groupId))
			{
				if (entityName.equalsIgnoreCase("calendars"))
				{
					if(isAllGroups || !delegated)
						urlPath += "me/";
				}
				else if (entityName.equalsIgnoreCase("events") && hasCalendarId)
				{
					if(!StringUtil.isNullOrEmpty(userId))
						urlPath += "users/" + StringUtil.urlEncode(userId) + "/";	
					else
						urlPath += "me/";	
				}
				else
				{
					urlPath += "groups/" + StringUtil.urlEncode(groupId) + "/";
				}
			}
		}
		
		// A non-empty userid filter is reported as consumed whichever prefix was chosen.
		if (parameters.containsKey("userid") && !StringUtil.isNullOrEmpty(parameters.get("userid")))
		{
			propertyNames.add("userid");
		}		
		
		return urlPath;
	}

	private String buildPath() throws EngineException
	{
		StatementKind op = query.getOperation();

		// Operations other than select, insert, update and delete produce an empty path.
		if(op == StatementKind.SELECT)
			return buildSelectPath();
		else if(op == StatementKind.INSERT)
			return buildInsertPath();
		else if(op == StatementKind.UPDATE || op == StatementKind.DELETE)
			return buildUpdatePath();
		else
			return "";
	}

	/**
	 * Starts from the lowercased entity name. When the reference column is filtered and named in
	 * the ExpansionUrl template, or is GroupId on GroupMembers, it starts from that template
	 * instead. Entity-specific rules then adjust the path.
	 */
	protected String buildSelectPath() throws EngineException
	{
		String urlPath = "";
		String keyValue = getKeyValue(entityName);

		if(property != null && !StringUtil.isNullOrEmpty(ColumnMapper.getFilterValue((DataSource)query.getSourceStatement().getCondition(), property.getName())))
		{
			propertyNames.add(property.getName());

			if(StringUtil.contains(templates.getValue("other:ExpansionUrl"), property.getName(), true) || 
				(StringUtil.equalsIgnoreCase(entityName, "GroupMembers") && StringUtil.matches(property.getName(), "GroupId")))
			{
				// For example, template x/{ParentId}/y with the filter ParentId = 'abc' gives
				// x/abc/y.
				urlPath = templates.getValue("other:ExpansionUrl").replace("{" + property.getName()+"}", StringUtil.urlEncode(ColumnMapper.getFilterValue((DataSource)query.getSourceStatement().getCondition(), property.getName())));

				entityRef = "entityhref";
				needsExpansion = true;
			}
		}
		else
		{
			// A missing reference value fails only when the template's requiredReferenceId is
			// true; an absent flag counts as false.
			if(property != null && StringUtil.isNullOrEmpty(ColumnMapper.getFilterValue((DataSource)query.getSourceStatement().getCondition(), property.getName())) &&
				StringUtil.toBoolean(templates.getValue("other:requiredReferenceId"), false))
				throw ExceptionFactory.create(new ErrorInfo.Builder().setMessage(StringUtil.format("Column {0} is required", property.getName())).build());

			urlPath = entityName.toLowerCase();
		}

		// Groups of the current user are listed through memberOf instead of the groups collection.
		if(StringUtil.equalsIgnoreCase(entityName, "Groups") &&
			StringUtil.equalsIgnoreCase(connection.getProperty("DefaultGroups"), "CurrentUser"))
		{
			urlPath = "memberOf";
		}

		// CalendarView returns here, so key handling below never applies to it. The window is
		// filled before the date range is built so that both bounds exist.
		if(StringUtil.equalsIgnoreCase(entityName, "CalendarView"))
		{
			applyDateWindow();

			needsExpansion = true;
			entityRef = "entityhref";

			calendarRange = buildDateRange();

			return urlPath;
		}
		
		if(StringUtil.equalsIgnoreCase(entityName, "ExtendedProperties"))
		{
			needsExpansion = true;
			entityRef = "entityhref";

			String qENTITY = ColumnMapper.getFilterValue((DataSource)query.getSourceStatement().getCondition(), "Entity");
			String qENTITY_ID = ColumnMapper.getFilterValue((DataSource)query.getSourceStatement().getCondition(), "EntityId");

			// Entity, EntityId and a key are all required; the path becomes the camel-cased entity
			// plus s/ plus the encoded entity id.
			if(StringUtil.isNullOrEmpty(qENTITY) || StringUtil.isNullOrEmpty(qENTITY_ID) || StringUtil.isNullOrEmpty(keyValue))
			{
				throw ExceptionFactory.create(new ErrorInfo.Builder().setMessage(StringUtil.format("Columns {0} are required", "Entity, EntityId and Id")).build());
			}
			
			urlPath = StringUtil.toCamelCase(qENTITY) + "s/" + StringUtil.urlEncode(qENTITY_ID);
			
			propertyNames.add("entity");
			propertyNames.add("entityId");
			propertyNames.add("id");
						
			// The key is not placed in the path; it filters the expanded
			// singleValueExtendedProperties instead.
			expandOptions.names.add("singleValueExtendedProperties");
			// single quotes are doubled so the key stays one literal in the filter
			expandOptions.filters.add(new StringBuilder("id eq '" + keyValue.replace("'", "''") + "'"));
			expandOptions.flags.add(false);
		}

		if (!StringUtil.isNullOrEmpty(keyValue) && !StringUtil.equalsIgnoreCase(entityName, "ExtendedProperties"))
		{
			if(!StringUtil.equalsIgnoreCase(entityName, "MessageAttachments"))
			{
				entityRef = "id";
			}
			
			// Users keep the bare path even with a key; entityRef is still set to id above.
			if(StringUtil.equalsIgnoreCase(entityName, "Users"))
				return urlPath;			
			else if(StringUtil.equalsIgnoreCase(entityName, "EventInstances"))
			{
				// EventInstances put no key in the path and get the date window appended as a
				// query string after '?'.
				applyDateWindow();
				
				urlPath = urlPath + '?' + buildDateRange();
				entityRef = "direct";
				entitySet = "EntitySet";
			}
			else
			{
				// Any other keyed entity gets /<encoded key> appended and is treated as a single
				// item.
				urlPath = urlPath + '/' + StringUtil.urlEncode(keyValue);
			
				needsExpansion = true;
				entitySet = "Singleton";
				if(!StringUtil.isNullOrEmpty(keyValue))
				{
					propertyNames.add(getKeyName(entityName));
				}
			}
		}

		return urlPath;
	}

	/**
	 * Fills missing bounds so the window spans 30 days. With no bounds it runs from now minus 30
	 * days to now; with only an end, start is end minus 30 days; with only a start, end is start
	 * plus 30 days; with both, nothing changes.
	 */
	private void applyDateWindow() throws EngineException
	{			
		DateFormatter windowStart = null;
		DateFormatter windowEnd = null;
		
		if(!parameters.containsKey("start_datetime"))
		{
			if(!parameters.containsKey("end_datetime"))
			{
				windowEnd =  DateFormatter.now();
				windowStart = DateFormatter.now();
			}
			else
			{
				windowStart = DateFormatter.fromString(parameters.get("end_datetime"));
			}
			
			windowStart.addDays(-30);
		}
		else
		{
			if(!parameters.containsKey("end_datetime") && parameters.containsKey("start_datetime"))
			{
				windowEnd = DateFormatter.fromString(parameters.get("start_datetime"));
				windowEnd.addDays(30);
			}
		}
		
		if(windowStart != null)
		{
			// Bounds are stored back as strings and parsed again later by buildDateRange.
			parameters.put("start_datetime", windowStart.toString());
		}
		
		if(windowEnd != null)
		{
			parameters.put("end_datetime", windowEnd.toString());
		}			
	}

	/**
	 * Fills the ExpansionUrl template with the reference column's inserted value, then removes
	 * /<lowercased entity>. For example, a/{P}/events with P = 1 for entity Events gives a/1. It
	 * returns empty when there is no reference column or value.
	 */
	private String buildInsertPath()
	{
		String urlPath = "";

		if (property != null)
		{
			String propertyName = property.getName();
			String propertyValue = getColumnValue(propertyName, property.getTypeName());
			
			if (!StringUtil.isNullOrEmpty(propertyValue))
			{
				urlPath = StringUtil.replace(StringUtil.replace(templates.getValue("other:ExpansionUrl"), "{" + propertyName + "}", StringUtil.urlEncode(propertyValue)), "/" + entityName.toLowerCase(), "");
			}
		}

		return urlPath;
	}

	/**
	 * Returns a value only when exactly one matching column is set; zero or several matches, or an
	 * empty value, give "".
	 */
	public String getColumnValue(String columnName, String columnDataType)
	{
		String value = "";


		ExprList param = query.getStatement().findColumns(columnName, columnDataType);

		if(param.size() == 1)
		{
			value = ((ColumnSet)param.get(0)).isEmptyValue() ?
				"" : ((ColumnSet)param.get(0)).getExpression().getType().asString("");
		}

		return value;
	}

	/**
	 * Uses the id from initialize or, failing that, the Id filter, and fails when both are empty.
	 * The path is <lowercased entity>/<encoded id>.
	 */
	private String buildUpdatePath() throws EngineException
	{
		if(StringUtil.isNullOrEmpty(itemId))
		{
			if(StringUtil.isNullOrEmpty(ColumnMapper.getFilterValue((DataSource)query.getStatement().getCondition(), "Id")))
			{
				throw ExceptionFactory.create(new ErrorInfo.Builder().setMessage(StringUtil.format("Column {0} is required", "Id")).build());
			}
			else
			{
				itemId = ColumnMapper.getFilterValue((DataSource)query.getStatement().getCondition(), "Id");
			}
		}

		return entityName.toLowerCase() + "/" + StringUtil.urlEncode(itemId);
	}

	@Override
	protected void appendColumn(ColumnInfo ci, String name, StringBuilder url, List<String> skiplist) throws EngineException
	{
		// Only columns with no source, or those marked includeinselect, reach the select list.
		if(StringUtil.isNullOrEmpty(ci.getSource()) || StringUtil.toBoolean(ci.getAttribute("includeinselect"), false))
		{
			super.appendColumn(ci, name, url, skiplist);
		}
	}

	/**
	 * Owner ids come from the filter when one exists; otherwise they come from column values on
	 * UPDATE or INSERT. Connection properties are used only when both ids are still empty.
	 */
	private void loadConnectionDefaults(ActionContext ctxt) throws EngineException
	{
		EngineConnection cp = (EngineConnection)ctxt.get("connection");

		delegated = ReferenceUtil.isDelegated(cp);

		if(query.getStatement().getCondition() != null)
		{
			defaultUserId = ColumnMapper.getFilterValue((DataSource)query.getStatement().getCondition(), "UserId");
			defaultGroupId = ColumnMapper.getFilterValue((DataSource)query.getStatement().getCondition(), "GroupId");			
		}
		else if(query.getOperation() == StatementKind.UPDATE || query.getOperation() == StatementKind.INSERT)
		{
			defaultUserId = findOwnerValue("userId");
			defaultGroupId = findOwnerValue("groupId");
		}
		
		if(StringUtil.isNullOrEmpty(defaultUserId) && StringUtil.isNullOrEmpty(defaultGroupId))
		{
			defaultUserId = cp.getProperty("UserId");	
			defaultGroupId = cp.getProperty("GroupId");			
		}

		// The request fails only when it is delegated, the table has both userId and groupId
		// columns, and neither default id was found.
		if(delegated && tableDefinition.hasColumn("userId") && StringUtil.isNullOrEmpty(defaultUserId) &&
			delegated && tableDefinition.hasColumn("groupId") && StringUtil.isNullOrEmpty(defaultGroupId))
		{
			throw ExceptionFactory.create(
				new ErrorInfo.Builder(
				).setMessage(StringUtil.format("Required Input or Connection Property: [{0}] is missing, or not supported by this query.", "UserId")
				).build());
		}
	}

	/**
	 * Each column with an expression is parsed before its name is checked, and the first parsed
	 * value whose column matches ownerName ignoring case is returned.
	 */
	private String findOwnerValue(String ownerName)
	{
		for(ColumnSet col : query.getStatement().getColumns())
		{
			ColumnMapper parser = new ColumnMapper();
			
			if(col.getExpression() == null)			
				continue;
			
			ColumnMapper.parse((ValueExpression)col.getExpression(), parser);

			if((parser.value != null) && StringUtil.equalsIgnoreCase(ownerName, col.getName()))
				return parser.value;
		}

		return null;
	}

	public String getEntityRef()
	{
		return entityRef;
	}

	public String getEntitySet()
	{
		return entitySet;
	}

	public boolean needsExpansionFlag()
	{
		return needsExpansion;
	}

	public String[] getPropertyNames()
	{
		// Delegated MessageAttachments always report this fixed list instead of the collected
		// names.
		if(delegated && StringUtil.equalsIgnoreCase("MessageAttachments", entityName))
			return new String [] {"MessageId", "UserId", "GroupId"};
		
		return propertyNames.toArray(new String[0]);
	}

	public String getCalendarRange()
	{
		return calendarRange;
	}

	public boolean isSupported()
	{
		return supported;
	}

	public String getEntityName()
	{
		return entityName;
	}

	public NativeQuery getQuery()
	{
		return query;
	}

	public TableSchema getTableDefinition()
	{
		return tableDefinition;
	}
	
	/**
	 * For known datetime columns, an equality comparison is moved into a Where clause and NONE is
	 * returned, so nothing is added to the URL. Other operators have their value adjusted and the
	 * rebuilt comparison is passed on, and all other expressions go to the base class unchanged.
	 */
	@Override
	protected FilterMode appendFilter(StringBuilder url,
					StringBuilder pre,
					DataSource expression,
					boolean not,
					Hashtable<String, String> boundParams,
					String table) throws EngineException
	{
		if(expression instanceof ComparisonExpression)
		{
			ComparisonExpression op = (ComparisonExpression)expression;
			DataSource left = op.getLeft();		
			DataSource right = op.getRight();
			ComparisonOperator operator = op.getOperator();
			// Ends true when the column sits on the left and the value on the right, and false for
			// the reverse order.
			boolean leftPosition = true;
			String columnName = "";
			ValueExpression value = null;
			
			if(op.getLeft() instanceof ColumnExpression)
			{
				columnName = ((ColumnExpression)(op.getLeft())).getName();
				leftPosition = true;
			}
			else if(op.getLeft() instanceof ValueExpression)
			{
				value = (ValueExpression)op.getLeft();
				
				leftPosition = false;
			}
				
			if(op.getRight() instanceof ColumnExpression)
			{
				columnName = ((ColumnExpression)(op.getRight())).getName();	
				leftPosition = false;
			}
			else if(op.getRight() instanceof ValueExpression)
			{
				value = (ValueExpression)op.getRight();
				
				leftPosition = true;
			}
			
			if(columnName.equalsIgnoreCase("createddatetime") ||
                    columnName.equalsIgnoreCase("start_datetime") ||
                    columnName.equalsIgnoreCase("end_datetime") ||
                    columnName.equalsIgnoreCase("startDatetime") ||
                    columnName.equalsIgnoreCase("endDatetime") ||
					columnName.equalsIgnoreCase("lastmodifieddatetime") ||
					columnName.equalsIgnoreCase("reneweddatetime") ||
					columnName.equalsIgnoreCase("receiveddatetime") ||
					columnName.equalsIgnoreCase("sentdatetime"))
			{
				if(operator == ComparisonOperator.EQUAL)
				{	
					addClause(ClauseType.Where, op);
					
					return FilterMode.NONE;					
				}
				else if(value != null)
				{
					ValueExpression adjusted = GraphUrlUtil.adjustDateValue(value, operator);	
					
					// Keeps the column on its original side and puts the adjusted value where the
					// old value was.
					if(leftPosition)
						expression = new ComparisonExpression(left, operator, op.getModifier(), adjusted, op.getOptions());
					else
						expression = new ComparisonExpression(adjusted, operator, op.getModifier(), right, op.getOptions());	
				}				
			}
		}
		
		return super.appendFilter(url, pre, expression, not, boundParams, table);
	}
}
