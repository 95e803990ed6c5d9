/*
 * For a named table, builds the relations a query must carry: each one is a Relation to an Id
 * column whose WHERE clause filters on a user or group id. prepareQuery stores the select of the
 * current request as rootTable and then delegates, and collectRelations and applyFilter read that
 * value, so prepareQuery must run first. Before it runs, rootTable is null and collectRelations
 * returns an empty list. addedGroup is set as soon as any relation is added and stays set for this
 * instance, which turns off the reflectvalue relation in isRelevantRelation after that.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds user and group filters to the relations of a query.
 */
public class RelationFilter extends RelationBase {
	private ConnectionProperties settings = null;

	private QueryBody rootTable;
	private boolean addedGroup = false;

	private static final String[] DEPENDENT_TABLES = {
			"Events", "EventAttachments", "MessageAttachments", "GroupMembers"};

	public RelationFilter(ConnectionProperties settings, SqlParser parser) {
		super(settings, parser);

		includeRelations = true;
		this.settings = settings;
	}

	@Override
	public PreparedQuery prepareQuery(QueryRequest queryRequest, ParamList paramList, int queryTag) throws Exception {
		rootTable = queryRequest.getQueryInfo().getQuery().getSelect();

		return super.prepareQuery(queryRequest, paramList, queryTag);
	}

	//Return relations for the given table to which user or group filters are added
	@Override
	public ArrayList<Relation> collectRelations( String tableName) throws ProviderException {

		ArrayList<Relation> relations = new ArrayList<Relation>();
		settings.getProperty("DefaultGroups");
		String defaultUser = settings.getProperty("DefaultUser");
		String groupId = settings.getProperty("GroupId");

		String userId = settings.getProperty("UserId");

		// When a GroupId setting is present, the groups table gets no relation at all.
		if (tableName.equalsIgnoreCase("groups")) {
			if (!StringUtil.isNullOrEmpty(groupId)) {
				return relations;
			}
		}

		if (rootTable != null) {
			ColumnInfo col = ReferenceUtil.getColumnInfo(settings, rootTable.getName());

			// generate group filter for relevant tables
			if (ReferenceUtil.isUserScoped(settings) && StringUtil.isNullOrEmpty(userId) && (tableName.equalsIgnoreCase("calendars") ||
					tableName.equalsIgnoreCase("events") ||
					tableName.equalsIgnoreCase("calendargroups") 
					||
					tableName.equalsIgnoreCase("contacts") ||

					tableName.equalsIgnoreCase("messageAttachments") ||
					tableName.equalsIgnoreCase("mailfolders") ||

					tableName.equalsIgnoreCase("messages")
					)) {
				// Chosen when the connection is user scoped and no UserId is set. It applies to
				// calendars, events, calendar groups, contacts, message attachments, mail folders
				// and messages, with names compared ignoring case.
				Relation rel = new Relation("UserId", "Users", "Id");
				applyFilter(rel);
				relations.add(rel);
				addedGroup = true;
			} else if (!StringUtil.isNullOrEmpty(defaultUser) && defaultUser.equalsIgnoreCase("allusers") && (tableName.equalsIgnoreCase("calendars") ||
					tableName.equalsIgnoreCase("events") ||
					tableName.equalsIgnoreCase("calendargroups") ||

					tableName.equalsIgnoreCase("contacts") ||

					tableName.equalsIgnoreCase("mailfolders") ||

					tableName.equalsIgnoreCase("messages")
					)) {
				// When DefaultUser is allusers, the same Users relation is added for the same
				// tables except message attachments. The first branch wins when both conditions
				// hold.
				Relation rel = new Relation("UserId", "Users", "Id");
				applyFilter(rel);
				relations.add(rel);
				addedGroup = true;
			} else if (isRelevantRelation( col, rootTable, tableName)) {
				// Links the root table's column to the first piece of its referenced table name
				// split on '.', joined on Id.
				Relation rel =
						new Relation(col.getName(), StringUtil.split(col.getReferencedTable(), '.')[0], "Id");
				applyFilter(rel);
				relations.add(rel);
				addedGroup = true;
			}
		}

		return relations;
	}

	private boolean isRelevantRelation( ColumnInfo columnInfo, QueryBody node, String tableName)
			throws ProviderException {
		if (settings == null || columnInfo == null) {
			return false;
		}

		boolean isRelevant = true;

		if (node.getWhere() != null) {
			// A column already listed in criteriaColumns makes the relation irrelevant, but only
			// when the root query has a WHERE.
			if (criteriaColumns.contains(columnInfo.getName().toLowerCase())) {
				isRelevant = false;
			}
		}

		// Dependent tables return here, before the reflectvalue check, so their result rests only
		// on the criteria checks. Events is also dropped when the criteria name id.
		for (int table = 0; table < DEPENDENT_TABLES.length; table++) {

			if (StringUtil.isEqual(tableName, DEPENDENT_TABLES[table])) {
				if (StringUtil.isEqual(tableName, "Events")) {
					if (criteriaColumns.contains("id")) {
						isRelevant = false;
					}
				}
				return isRelevant;
			}
		}

		// 1 only while no relation has been added yet and the column's other:reflectvalue
		// attribute reads true. A missing attribute counts as false.
		int reflectsValue = (!addedGroup &&
				StringUtil.toBoolean(columnInfo.getAttribute("other:reflectvalue"), false)) ? 1 : 0;
		boolean hasColumn = node.findColumns(columnInfo.getName(), columnInfo.getTable()).size() != 0;
		boolean alwaysRequestDependencies = StringUtil.toBoolean(settings.getProperty("alwaysrequesttabledependencies"),
				false);
		// Also needs the column in the root query, unless alwaysrequesttabledependencies is true.
		return columnInfo != null && reflectsValue == 1 && (hasColumn || alwaysRequestDependencies) && isRelevant;
	}

	public void applyFilter( Relation rel) throws ProviderException {
		// UserId is checked before GroupId, and the method returns after the first property that
		// produces a clause, so at most one clause is written.
		String[] props = new String[] {"UserId", "GroupId"};
		for (String prop : props) {
			// A property is skipped when the criteria do not name it and its setting is empty. For
			// GroupId on a groups root, the relation still gets the mailEnabled filter.
			if (!criteriaColumns.contains(prop.toLowerCase()) && StringUtil.isNullOrEmpty(settings.getProperty(prop))) {
				if (prop.equals("GroupId") && StringUtil.isEqual(rootTable.getName(), "groups")) {
					rel.whereClause = "WHERE mailEnabled = true";
				}
				continue;
			}

			List<Object> values = new ArrayList<Object>();
			ColumnMapper.collectValues(rootTable.getWhere(), values, prop);

			// With several criteria values, only the first filters. For example, UserId values 'a'
			// and 'b' give WHERE UserId='a'.
			if (values.size() > 1) {
				String firstValue = (String) values.get(0);
				rel.whereClause =
						"WHERE " + prop + "='" + escapeLiteral(firstValue) + "'";
				return;
			}

			// Reached when the criteria name the property or the setting holds it. A non-empty
			// setting wins over the value in the criteria.
			String value = StringUtil.isNullOrEmpty(settings.getProperty(prop)) ?
					ColumnMapper.getValue((ConditionNode) rootTable.getWhere(), prop) :
					settings.getProperty(prop);

			rel.whereClause =
					"WHERE " + prop + "='" + escapeLiteral(value) + "'";
			return;
		}
	}

	// Doubles single quotes so that a value cannot end the quoted literal
	private static String escapeLiteral(String value) {
		// For example, it's becomes it''s.
		return value == null ? null : value.replace("'", "''");
	}
}
