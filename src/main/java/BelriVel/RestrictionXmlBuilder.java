/*
 * Turns a parsed statement and its table schema into the text pieces a request needs: a
 * comma-separated select list, a comma-joined list of parent folder ids, a "names|values" column
 * list, a t:SortOrder element and a t:-prefixed restriction XML tree. The restriction walk
 * (getRestrictionXml into appendFilter) emits only comparisons the schema marks filterable and
 * drops those it cannot express. It reports side facts through the caller's RecordSet
 * (IsSingleRowFetch, calendar view values) and through the shared filterValues table of equality
 * values. Column metadata comes from ColumnInfo attributes such as other:fieldURI and
 * other:fieldIndex, found by data source name. The short methods at the end are aliases over the
 * same builders and tables.
 */
package BelriVel;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * State persists across calls: getRestrictionXml resets only the calendar flags and exact, while
 * hasImpersonationUser, singleRowFetch and both tables keep what earlier calls stored.
 */
public class RestrictionXmlBuilder extends MissingFieldCollector

{
    private RecordSource m_rs = null;
    private TableSchema m_table = null;
    /**
     * Decides which builders produce output: getItemXml and getUpdateFieldsXml check it,
     * getFieldsXml does not.
     */
    private StatementKind m_op;
    /**
     * Cleared just before each getOperatorName call, which sets it only for LIKE, so it always
     * describes the comparison being handled.
     */
    private boolean m_usesLike; 
    /**
     * Set when a calendar start or end comparison with >= or <= is seen; once both are set, no
     * later comparison in that walk is emitted.
     */
    private boolean m_calendarStart;
    private boolean m_calendarEnd;
    /**
     * When true, operators without a restriction name map to "EXEC MODEL" and are left out instead
     * of throwing.
     */
    private boolean m_execModel;
    /**
     * Set by the first impersonationuser comparison; a second one throws.
     */
    private boolean hasImpersonationUser;
    /**
     * Schema-spelled column name to the converted value text appendFieldsAndValues emitted for it.
     */
    private Hashtable formattedValues = new Hashtable();
    /**
     * Lower-cased field name to an equality value, filled by emitted non-negated equalities and by
     * collectFilterValues; after each Or it is restored to its state before that Or.
     */
    private Hashtable filterValues = new Hashtable();
	/**
	 * Written by the last fetchable comparison or Or and kept in step with the IsSingleRowFetch
	 * value set on the caller's RecordSet.
	 */
	private boolean singleRowFetch = false;
	/**
	 * True while the XML emitted for the subtree being walked selects exactly its rows; a widened
	 * datetime bound or a dropped side clears it.
	 */
	private boolean exact;
    
    public RestrictionXmlBuilder(RecordSource rs, TableSchema table, StatementKind op, boolean execModel)
    {    	
        m_rs = rs;
        m_table = table;
        m_op = op;
        m_execModel = execModel;
    }
    
    /**
     * Joins the source's names with commas, e.g. [Subject, Start] gives "Subject,Start"; a null
     * source or name list gives "".
     */
    public String getFieldNames()
    {
    	String fieldNames = "";
    	if(m_rs != null && m_rs.getNames() != null)
        {
            for(int i=0; i < m_rs.getNames().size(); i++)
            {
            	fieldNames += m_rs.getNames().get(i);                	
                if(i != m_rs.getNames().size()-1)
                {
                	fieldNames += ",";
                }
            }
        }
    	
    	return fieldNames;
    }
    
    /**
     * Collects parent folder ids as a comma-joined list: from the WHERE tree for SELECT, UPDATE
     * and DELETE, from the assigned columns for INSERT. Those three kinds without a WHERE yield
     * "".
     */
    public String getItemXml() throws ServiceException
    {
    	StringBuilder xml = new StringBuilder();        
        if((m_op == StatementKind.SELECT || m_op == StatementKind.UPDATE || m_op == StatementKind.DELETE) && m_rs.getWhere() != null)
        {
            appendParentFolderId(m_rs.getWhere(), xml, m_rs.getFields());	            
        }	        
        else if ( m_op == StatementKind.INSERT)
        {
        	if(m_rs.getFields() != null) 
            	appendParentFolderId(null, xml, m_rs.getFields());
        }
        
        return xml.toString();
    }
    
    /**
     * Produces "names|values" for the assigned columns whatever the statement kind;
     * getUpdateFieldsXml gives the same text only for UPDATE.
     */
    public String getFieldsXml() throws ServiceException
    {
    	StringBuilder xml = new StringBuilder();
        if (m_rs.getFields() != null)
        {
        	appendFieldsAndValues(xml, m_rs.getFields());
        }
        
        return xml.toString();
    }
    
    public String getUpdateFieldsXml() throws ServiceException
    {
    	StringBuilder xml = new StringBuilder();
    	if( m_op == StatementKind.UPDATE && m_rs.getFields() != null)
    	{
    		appendFieldsAndValues(xml, m_rs.getFields());
    	}
    	
    	return xml.toString();
    }
    
    /**
     * Only the first sort key is sent, and only when it is a plain column whose schema column has
     * an other:fieldURI; otherwise the result is "".
     */
    public String getSortOrderXml() throws ServiceException
    {
    	StringBuilder xml = new StringBuilder();
    	
    	if(m_rs instanceof SelectQuery)
        {
    		SelectQuery query = (SelectQuery) m_rs;
    		if(query.getSortKeys() != null)
    		{
                NodeList<SortKey> sortKeys = query.getSortKeys();
                if(sortKeys.size() > 0 && sortKeys.get(0).getExpression() instanceof ColumnExpression && !OsUtils.isEmpty(sortFieldUri(sortKeys.get(0).getFieldName())))
                {
                	SortKey sortKey = sortKeys.get(0);
                    xml.append("<m:SortOrder>");
                    
                    // Any direction other than Asc is sent as Descending.
                    String strSortDirection = sortKey.getDirection() == SortDirection.Asc ? "Ascending":"Descending";
                    xml.append("<t:FieldOrder Order=\"" + strSortDirection + "\">");
                    
                    String sortFieldName = sortKey.getFieldName();
                    String fieldIndex = "";
                    String tableField = "";
                    // The first column whose data source name matches supplies the URI and the
                    // optional index that selects the indexed form.
                    for(ColumnInfo column : m_table.getColumns())
        	    	{	    		
        	    		String dataSourceName = column.getDataSourceName();
        	    		if(dataSourceName != null && NameMatcher.matches(dataSourceName, sortFieldName)) 
        	    		{
        	    			tableField = column.getAttribute("other:fieldURI");
        	                fieldIndex = column.getAttribute("other:fieldindex");
        	    			break;
        	    		}
        	    	}
                    if(OsUtils.isEmpty(fieldIndex))
                	{
                    	xml.append("<t:FieldURI FieldURI=\"" + tableField + "\" />");
                	}
                    else
                    {
                    	xml.append("<t:IndexedFieldURI FieldURI=\"" + tableField + "\" FieldIndex=\"" + fieldIndex + "\" />");
                    }
                    
                    xml.append("</t:FieldOrder>");
                    xml.append("</m:SortOrder>");
                }
    		}
        }
        
        return xml.toString();
    }
    
    /**
     * A null RecordSet is replaced by an empty one so appendFilter can always write its flags;
     * those flags then reach nothing the caller holds.
     */
    public String getRestrictionXml(RecordSet filterValues) throws ConnectorException
    {
    	StringBuilder restrictionsXml = new StringBuilder();
		m_calendarStart = false;
        m_calendarEnd = false;
        exact = true;
        
        if(filterValues == null)
        {
        	DataMap dm = new DataMap();
            filterValues = new RsbItem(dm, true);
        }
        
        if(m_rs.getWhere() != null)
        {
            appendFilter(m_rs.getWhere(), restrictionsXml, filterValues);
        }
        
        return restrictionsXml.toString();
    }
    
    /**
     * Writes "name1,name2|value1,value2", skipping function calls and parentfolderid, which
     * getItemXml carries. For example Subject='Hi', IsRead=1 on a boolean column gives
     * "Subject,IsRead|Hi,true". A name is rewritten to the schema's spelling when a data source
     * name matches it ignoring case.
     */
    public void appendFieldsAndValues(StringBuilder xml, ExprList<ColumnSet> fields) throws ServiceException
    {
    	String columnNames = "";
        String columnValues = "";
        
    	Iterator<ColumnSet> i = fields.iterator();
        while (i.hasNext())
        {  
        	ColumnSet col = i.next();
        	if (col instanceof NamedFunction)
        		continue;
        	
			String columnName = col.getName();
			for(ColumnInfo column : m_table.getColumns())
			{
		    	String dataSourceName = column.getDataSourceName();
				if (columnName.equalsIgnoreCase(dataSourceName))
				{
					columnName = dataSourceName;
					break;
				}
			}
			
			if(!columnName.equalsIgnoreCase("parentfolderid"))
			{
				String strValue;
				try
				{
					// A null value becomes "", and a boolean value or column is normalized to
					// "true" or "false", with false for text that does not parse.
					strValue = col.getExpression().getValue().isNull() ? "" : col.getExpression().getValue().getData().toString();
	
					if(col.getExpression().getValue().getType() == DataType.BOOLEAN || m_table.getColumn(columnName).getTypeId() == java.sql.Types.BOOLEAN) 
		    			 strValue = OsUtils.toBoolean(strValue, false)?"true" : "false";
				}
				catch(Exception ex)
				{
					// Any exception while evaluating or checking the type surfaces as this one
					// error.
					throw ExceptionFactory.create(new ErrorInfo.Builder().text("The value can not be evaluated").build());
				}
				if(OsUtils.isEmpty(strValue))
				{
					// An empty value is kept as one space: with "" as the first value,
					// columnValues would stay empty, the next value would be added without its
					// comma, and every later value would shift one place.
					strValue = " ";
				}
				
				if (!columnNames.equals(""))
					columnNames += ",";
				columnNames += columnName;
				
				if (!columnValues.equals(""))
					columnValues += ",";
							
				String datatype = getDataType(col);
				// Blank values skip conversion; datetime and time columns are reformatted by
				// convertValueForType.
				if (strValue.trim().length() > 0) strValue = convertValueForType(strValue, datatype);
				
				columnValues += strValue;
				// The stored value is the converted one, keyed by the schema-spelled name.
				this.formattedValues.put(columnName, strValue);
			}           	
        }
        
        xml.append(columnNames);
        xml.append("|");
        xml.append(columnValues);
    }
    
    /**
     * Appends the value of each parentfolderid equality it can attribute to the statement,
     * comma-separated, and returns whether it appended. With a null filter it takes the first
     * parentfolderid assignment from the column list. For example parentfolderid='A' OR
     * parentfolderid='B' gives "A,B", while parentfolderid='A' OR subject='x' gives nothing.
     */
    private boolean appendParentFolderId(DataSource filter, StringBuilder xml, ExprList<ColumnSet> filterValues) throws ServiceException
    {
    	boolean appended = false;
    	if(filter == null)
    	{
    		Iterator<ColumnSet> i = filterValues.iterator();
    		while (i.hasNext())
    		{
    			ColumnSet col = i.next();
	    		if (col instanceof NamedFunction || !col.getName().toLowerCase().equals("parentfolderid"))
	        		continue;
    			
    			String strValue;
    			try
    			{
    				strValue = col.getExpression().getValue().getData().toString();
    			}
    			catch(Exception ex)
    			{
    				throw ExceptionFactory.create(new ErrorInfo.Builder().text("The value can not be evaluated").build());
    			}
    			if (col.getName().toLowerCase().equals("parentfolderid"))
    			{
					if(!OsUtils.isEmpty(xml.toString()))
		        		xml.append(",");
	            	xml.append(strValue);
	            	appended = true;
	            	break;
    			}
			}        		
    	}    	
    	else if (filter instanceof BinaryNode && ((BinaryNode) filter).getOperator() != LogicalOperator.Not)
    	{
			BinaryNode compound = (BinaryNode)filter;
    	    // Marks where this subtree's ids begin so an Or that fails the rule below can be
    	    // rolled back.
    	    int start = xml.length();
    	    boolean left = appendParentFolderId(compound.getLeft(), xml, filterValues);
    	    boolean right = appendParentFolderId(compound.getRight(), xml, filterValues);
    	    //An Or names parents only when both its sides name one; else the rows are read from the table's folder
    	    if(compound.getOperator() == LogicalOperator.Or && !(left && right))
    	    {
    	    	xml.setLength(start);
    	    	left = false;
    	    	right = false;
    	    }
    	    // appended ends true when either side appended.
    	    StringBuilder temp = null;
    	    if(left) temp = xml;
    	    if(right) temp = xml;
    	    
    	    if(temp != null)
    	    {
    		    appended = true;
    	    }
    	}
    	else if (filter instanceof ComparisonNode)
    	{
            ComparisonNode comparison = (ComparisonNode)filter;
            ComparisonOperator operator = comparison.getOperator();
			
            // Unsupported operators and comparisons the mapper cannot resolve contribute no id.
            if (!isSupportedOperator(operator))
	        {
	        	return false;
	        }
            
            ResolvedParam paramKey = new ResolvedParam();
            ResolvedParam paramValue = new ResolvedParam();
            if ( !ColumnMapper.resolveFilter(comparison, paramKey, paramValue, m_table, operator, "") )
            {
                return false;
            }
            
            String fieldName = paramKey.getName();
            String strValue = paramValue.getName();
            
            // Only = names a folder; other operators on parentfolderid add nothing here.
            if(fieldName.toLowerCase().equals("parentfolderid") && 
           		operator == ComparisonOperator.EQUAL)
            {
            	if(!OsUtils.isEmpty(xml.toString()))
            		xml.append(",");
            	xml.append(strValue);
            	appended = true;
            }
    	}
		
		return appended;
    }
    
    /**
     * Appends restriction XML for one filter node and returns whether anything was emitted. A
     * comparison that cannot be expressed returns false, so an And keeps only its emitted side
     * while an Or is dropped whole. The parameter filterValues is the caller's RecordSet for
     * flags; this.filterValues is the equality table.
     */
    private boolean appendFilter(DataSource filter, StringBuilder xml, RecordSet filterValues) throws ConnectorException
    {
    	boolean appended = false;
		boolean left = false;
		boolean leftSingleRowFetch = false;
		boolean right = false;
		boolean rightSingleRowFetch = false;
		
    	if (filter instanceof BinaryNode && ((BinaryNode) filter).getOperator() != LogicalOperator.Not)
    	{
			BinaryNode compound = (BinaryNode)filter;
	    	// The enclosing exact flag and equality table are saved because each side below starts
	    	// from exact=true and may add equalities.
	    	boolean outerExact = exact;
	    	Hashtable outerValues = (Hashtable) this.filterValues.clone();
	    	exact = true;
	    	StringBuilder leftXml = new StringBuilder();
	    	left = appendFilter(compound.getLeft(), leftXml, filterValues);
	    	leftSingleRowFetch = this.singleRowFetch;
	    	boolean leftExact = exact;
	    	
	    	exact = true;
	    	StringBuilder rightXml = new StringBuilder();
	    	right = appendFilter(compound.getRight(), rightXml, filterValues);
	    	rightSingleRowFetch = this.singleRowFetch;
	    	
	    	//An Or is pushed only when both sides are pushed as they are; otherwise it is applied locally only
	    	if(compound.getOperator() == LogicalOperator.Or && !(left && right && leftExact && exact))
	    	{
	    		left = false;
	    		right = false;
	    	}
	    	// This node is exact only if the parent was and both sides were emitted exactly; e.g.
	    	// an And whose right side was dropped still emits its left side but is inexact.
	    	exact = outerExact && left && right && leftExact && exact;
	    	//The values of conditions under an Or are not values of the rows
	    	if(compound.getOperator() == LogicalOperator.Or)
	    		this.filterValues = outerValues;
	    	
			if(left && right)
			{
				switch(compound.getOperator())
				{
					case And:
						 xml.append("<t:And>");
						 break;
					case Or:
						xml.append("<t:Or>");
						// An Or can match several rows, so single-row fetch is turned off.
						filterValues.setValue("IsSingleRowFetch", "false");
						this.singleRowFetch = false;
						break;
					default:
						break;
				}
				
				xml.append(leftXml.toString());
				xml.append(rightXml.toString());
				
				switch(compound.getOperator())
				{
					case And:
						 xml.append("</t:And>");
						 break;
					case Or:
						xml.append("</t:Or>");
						break;
					default:
						break;
				}
				
				appended = true;
			}
			else 
			{
				//An Or with only one side pushed down disables single row fetch
				if(compound.getOperator() == LogicalOperator.Or) 
				{
					filterValues.setValue("IsSingleRowFetch", "false");
					this.singleRowFetch = false;
				}
				
				// For an Or both flags were cleared above, so only a non-Or node appends a single
				// side here.
				StringBuilder temp = null;
				if(left) temp = leftXml;
				if(right) temp = rightXml;
				if(temp != null)
				{
					xml.append(temp.toString());
	                appended = true;
				}
			}
    	}
    	else
    	{
    		// Here filter is a Not node, whose right child must be the comparison, or a plain
    		// comparison; anything else is not emitted.
    		ComparisonNode comparison = null;
    		if(filter instanceof BinaryNode)
    		{
    			BinaryNode notFilter = (BinaryNode) filter;
    			if (!(notFilter.getRight() instanceof ComparisonNode)) return false;
    			comparison = (ComparisonNode)notFilter.getRight();
    		}
    		else
    		{
    			if (!(filter instanceof ComparisonNode)) return false;
    			comparison = (ComparisonNode)filter;
    		}
    		
    		ComparisonOperator operator = comparison.getOperator();
			if (!isSupportedOperator(operator))
	        {
	        	return false;
	        }
			
            ResolvedParam paramKey = new ResolvedParam();
            ResolvedParam paramValue = new ResolvedParam();
            if ( !ColumnMapper.resolveFilter(comparison, paramKey, paramValue, m_table, operator, "") )
            {
                return false;
            }
           
            // The column must be marked other:filterable and list the operator in
            // other:supportedoperators.
            String sf = paramKey.getColumn().getAttribute("other:filterable");
            boolean canBeFiltered = OsUtils.toBoolean(sf, false);
            if(!canBeFiltered) return false;
            
            //If the operator is not supported by that field, do not push down the filter
            String supportedOperators = paramKey.getColumn().getAttribute("other:supportedoperators");
            if(!ColumnMapper.isOperatorSupported(supportedOperators, operator))
            	return false;
            
            String fieldName = paramKey.getName();
            String strValue = paramValue.getName(); 
            m_usesLike = false;
            String op = getOperatorName(operator);
            
            // Operator cannot be pushed down
            if (op.equals("EXEC MODEL") )
            {
                return false;
            }
            
            // The fetch flag is written before the checks below, so a fetchable comparison that is
            // later left out still sets it. A negated comparison counts as != and turns it off.
            boolean singleRowFetchEnabled = paramKey.column.isSingleRowFetchable();

            if(singleRowFetchEnabled)
			{
				switch(filter instanceof BinaryNode ? ComparisonOperator.NOT_EQUAL : operator)
				{
					case EQUAL:
						filterValues.setValue("IsSingleRowFetch", "true");
						this.singleRowFetch = true;
						break;
					default:
						filterValues.setValue("IsSingleRowFetch", "false");
						this.singleRowFetch = false;
						break;
				}
			}
            
            String lowerField = fieldName.toLowerCase();
            // An impersonation user never enters the restriction; the first is only noted and a
            // second in the same builder throws.
            if (lowerField.equals("impersonationuser"))
            {
            	if(this.hasImpersonationUser)
            	{
            		throw ExceptionFactory.create(new ErrorInfo.Builder().text("Only one impersonation user can be set.").build());
            	}
            	
            	this.hasImpersonationUser = true;
                return false;
            }
            
            
            /**
             * We do not need to filter on the parent folder id since it is already defined in the query
             */
            if (lowerField.equals("parentfolderid"))
            {
                return false;
            }
     
            //Calendar range filters on start and end switch to a calendar view
            if ((m_rs.getSourceTable()).toLowerCase().equals("calendar") && (operator.equals(ComparisonOperator.BIGGER_EQUAL) || operator.equals(ComparisonOperator.SMALLER_EQUAL)))
            {
            	if(lowerField.equals("start"))
	            {
	            	m_calendarStart = true;
	            	filterValues.setValue("UseCalendarView", "true");
	            	filterValues.setValue("CalendarStartValue", strValue);
	            }
	            else if(lowerField.equals("end"))
	            {
	            	m_calendarEnd = true;
	            	filterValues.setValue("UseCalendarView", "true");
	            	filterValues.setValue("CalendarEndValue", strValue);
	            }
            }
            
            // Once both a start and an end range have been seen, this comparison and every later
            // one in the walk are left out; the one seen first was already emitted.
            if(m_calendarStart == true && m_calendarEnd == true)
            {
                return false;
            }
            
            boolean recurringField = false;
            for (int j = 0; j < EwsItemQuery.recurringFieldNames.length; j++)
            {
            	String fieldNameString = EwsItemQuery.recurringFieldNames[j];
            	if(fieldNameString.toLowerCase().equals(lowerField))
            	{
            		recurringField = true;
            		break;
            	}
            }
            
            // Fields listed in EwsItemQuery.recurringFieldNames are never emitted, with or without
            // impersonation.
            if((recurringField && this.hasImpersonationUser) || recurringField)
            {
            	return false;
            }
            
            String dataType = "";
            String tableField = "";
            String fieldIndex = "";
            // The first schema column whose data source name matches gives the lower-cased EDM
            // type name, the URI and the optional index.
            for(ColumnInfo column : m_table.getColumns())
	    	{	    		
	    		String dataSourceName = column.getDataSourceName();
	    		if(dataSourceName != null && NameMatcher.matches(dataSourceName, lowerField)) 
	    		{
	    			dataType = ExchangeItemQuery.edmTypeName(column).toLowerCase();
	    			tableField = column.getAttribute("other:fieldURI");
	                fieldIndex = column.getAttribute("other:fieldIndex");
	    			break;
	    		}
	    	}
            
            boolean wasAppended = false;
            // Without a URI or type, or for an aggregate column, nothing is emitted and the
            // comparison counts as not emitted.
            if(!OsUtils.isEmpty(tableField) && !dataType.equals("") && !dataType.equals("aggregate"))
            {
                if(!OsUtils.isEmpty(strValue))
                    strValue = convertValueForType(strValue, dataType);

                // Enum columns send the list's own spelling, as resolveEnumValue returns it.
                String enumValues = paramKey.getColumn().getAttribute("other:enumValues");
                if(!OsUtils.isEmpty(enumValues))
                    strValue = resolveEnumValue(strValue, paramKey.getColumn());

                if(m_usesLike)
                {
                    if(op.toUpperCase().equals("LIKE"))
                    {
                        String containmentMode = "FullString";
                        String containmentComparison = "IgnoreCase";
                        String item = "";
                        String strip = strValue;
                        String modifier = "Contains";

                        // LIKE patterns map as: '%ab%' to Substring 'ab', 'ab%' to Prefixed 'ab',
                        // 'ab' to FullString 'ab', and '%ab' is not emitted. The substring(1) test
                        // keeps a lone '%' out of this branch, so it becomes Prefixed with empty
                        // text.
                        if(strValue.startsWith("%") && strValue.substring(1).endsWith("%"))
                        {
                            containmentMode = "Substring";
                            strip = strValue.substring(1, strValue.length()-1);
                        }
                        else if(strValue.endsWith("%"))
                        {
                            containmentMode = "Prefixed";
                            strip = strValue.substring(0, strValue.length()-1);
                        }
                        else
                        {
                        	if(strValue.startsWith("%"))
                            {
                        		if(m_execModel)
                        			return false;
                        		else
                        			return false;
                            }
                        }
                        
                        //_ and a % inside the text have no Contains form
                        if(strip.indexOf('%') >= 0 || strip.indexOf('_') >= 0)
                        	return false;
                        
                        strValue = strip;
                        if ( filter instanceof BinaryNode)
                        {
                        	// A negated LIKE opens t:Not here; the closing tag is added after both
                        	// branches below.
                        	item += "<t:Not>";
                        }
                        
                        // Matching is always case-insensitive.
                        item += "<t:"+modifier+" ContainmentMode=\"" + containmentMode + "\" ContainmentComparison=\""+containmentComparison+"\" >";
                        if(OsUtils.isEmpty(fieldIndex))
                    	{
                        	item += "<t:FieldURI FieldURI=\""+tableField+"\" />";    
                    	}
                        else
                        {
                        	item += "<t:IndexedFieldURI FieldURI=\"" + tableField + "\" FieldIndex=\"" + fieldIndex + "\" />";
                        }
                        
                        item +="<t:Constant Value=\"" + OsUtils.escapeXml(strValue) + "\" />";
                        item += "</t:"+modifier+">";
                        
                        xml.append(item);
                    }
                }
                else
                {
                	// IN values become an Or chain from buildInClause; an empty chain, as for
                	// itemid, means the comparison is not emitted.
                	String inClause = op.equals("IN") ? buildInClause(lowerField, strValue, fieldIndex, tableField) : null;
                	if(inClause != null && inClause.length() == 0)
                		return false;
                	
                	//A datetime = or <= is sent widened by a day: it selects more items, so not under a Not
                	boolean widened = !op.equals("IN") && OsUtils.equalsIgnoreCase(dataType, "edm.datetime")
                			&& (OsUtils.equalsIgnoreCase(op, "IsEqualTo") || OsUtils.equalsIgnoreCase(op, "IsLessThanOrEqualTo"));
                	if(widened && filter instanceof BinaryNode)
                		return false;
                	// A widened bound makes this node inexact, which stops any enclosing Or from
                	// being emitted.
                	if(widened)
                		exact = false;
                	
                	if ( filter instanceof BinaryNode)
                	{
                		xml.append("<t:Not>");
                	}
                	
                    if(op.equals("IN"))
                    {
                    	xml.append(inClause);
                    }
                    else if(OsUtils.equalsIgnoreCase(op, "IsEqualTo") && OsUtils.equalsIgnoreCase(dataType, "edm.datetime"))
                    {
                    	// A datetime equality becomes the range from the value up to
                    	// formatDateTime's upper bound.
                    	xml.append("<t:And>");
                    	appendComparison(xml, "IsGreaterThanOrEqualTo", fieldIndex, tableField, strValue);
                        appendComparison(xml, "IsLessThanOrEqualTo", fieldIndex, tableField, formatDateTime(strValue));
                    	xml.append("</t:And>");
                    }
                    else if(OsUtils.equalsIgnoreCase(op, "IsLessThanOrEqualTo") && OsUtils.equalsIgnoreCase(dataType, "edm.datetime"))
                    {
                    	appendComparison(xml, op, fieldIndex, tableField, formatDateTime(strValue));
                    }
                    else
                    {
                    	appendComparison(xml, op, fieldIndex, tableField, strValue);
                	}
                }

                if ( filter instanceof BinaryNode)
                {
                	xml.append("</t:Not>");
                }

                wasAppended = true;
            }

            // Only emitted, non-negated equalities are recorded, with the converted value; e.g.
            // subject='Hi' stores subject to Hi.
            if(wasAppended && operator == ComparisonOperator.EQUAL && !(filter instanceof BinaryNode))
                this.filterValues.put(lowerField, strValue);
            return wasAppended;
    	}
    	
    	return appended;
    }
    
    /**
     * Returns the column's other:fieldURI, or null for a null name or unknown column;
     * getSortOrderXml uses it to decide whether a sort can be sent.
     */
    private String sortFieldUri(String name)
    {
    	ColumnInfo column = name == null ? null : m_table.getColumn(name);
    	return column == null ? null : column.getAttribute("other:fieldURI");
    }
    
    /**
     * Parses the value and formats it after setCalendarField(1), giving the upper bound for
     * widened datetime = and <= comparisons.
     */
    private String formatDateTime(String strValue) throws ServiceException
    {
    	DateFormatter dateFormatter = DateFormatter.parse(strValue, false, true);
    	dateFormatter.setCalendarField(1);
    	return dateFormatter.format("yyyy-MM-dd'T'HH:mm:ssZ");
    }
    
    /**
     * Emits one comparison element, such as t:IsLessThan, holding the field reference and an
     * escaped constant; the URI and index are written as given.
     */
    private void appendComparison(StringBuilder xml, String operator, String fieldIndex, String uri, String value)
    {
    	xml.append("<t:"+operator+">");
    	if(OsUtils.isEmpty(fieldIndex))
    	{
        	xml.append("<t:FieldURI FieldURI=\"" + uri + "\" />");
    	}
        else
        {
        	xml.append("<t:IndexedFieldURI FieldURI=\"" + uri + "\" FieldIndex=\"" + fieldIndex + "\" />");
        }
    	xml.append("<t:FieldURIOrConstant><t:Constant Value=\""+ OsUtils.escapeXml(value) +"\" /></t:FieldURIOrConstant>");
    	xml.append("</t:"+operator+">");
    }
    
    /**
     * Returns the entry of the column's comma-separated other:enumValues equal to value ignoring
     * case, e.g. "high" against "High,Normal,Low" gives "High"; an unmatched value is returned
     * unchanged.
     */
    private String resolveEnumValue(String value, ColumnInfo info)
    {
    	String enumValues = info.getAttribute("other:enumValues");
    	String[] array = OsUtils.split(enumValues, ",");
    	for ( int i = 0; i < array.length; i ++ )
    	{
    		String element = array[i];
    		if ( OsUtils.equalsIgnoreCase(value, element) )
    		{
    			return element;
    		}
    	}
    	
    	return value;
    }
    
    /**
     * Records every = comparison reached through And nodes only; Or, Not and other nodes are
     * skipped. Unlike appendFilter it checks no filterability and converts no values, so it also
     * records fields that are never emitted, such as parentfolderid.
     */
    public void collectFilterValues(DataSource filter) throws ServiceException 
    {
    	if (filter != null)
		{
	    	if (filter instanceof BinaryNode && ((BinaryNode) filter).getOperator() == LogicalOperator.And)
	    	{
	    		BinaryNode compound = (BinaryNode)filter;
	    	    collectFilterValues(compound.getLeft());
	    	    collectFilterValues(compound.getRight());
	    	}
	    	else
	    	{
	    		if (!(filter instanceof ComparisonNode)) return;
	    		ComparisonNode comparison = (ComparisonNode)filter;
	            ComparisonOperator operator = comparison.getOperator();
	            
	            ResolvedParam paramKey = new ResolvedParam();
	            ResolvedParam paramValue = new ResolvedParam();
	            if ( !ColumnMapper.resolveFilter(comparison, paramKey, paramValue, m_table, operator, "") )
	            {
	            	return;
	            }
	            
	            String fieldName = paramKey.getName();
	            String strValue = paramValue.getName();
	        
	            if (operator == ComparisonOperator.EQUAL)		
	            	filterValues.put(fieldName.toLowerCase(), strValue);
	    	}
		}
    }
    
    /**
     * For n values joined with "||" builds a right-nested Or chain of n equalities: n-1 opening
     * tags before the first n-1 equalities and n-1 closing tags at the end, so "a||b||c" gives
     * Or(a, Or(b, c)). One value gives a lone IsEqualTo; itemid gives "".
     */
    private String buildInClause(String field, String values, String fieldIndex, String uri)
    {
        String clause = "";
        
        if(!field.equals("itemid"))
        {
            String[] array = OsUtils.splitAll(values, true, "||");
            for(int j=0; j<array.length; j++)
            {
                if(j < array.length - 1)
                    clause += "<t:Or>";
                
                clause += "<t:IsEqualTo>";
                if(OsUtils.isEmpty(fieldIndex))
            	{
                	clause += "<t:FieldURI FieldURI=\"" + uri + "\" />";
            	}
                else
                {
                	clause += "<t:IndexedFieldURI FieldURI=\"" + uri + "\" FieldIndex=\"" + fieldIndex + "\" />";
                }
                
                clause += "<t:FieldURIOrConstant><t:Constant Value=\"" + OsUtils.escapeXml(array[j]) + "\" /></t:FieldURIOrConstant>";
                clause += "</t:IsEqualTo>";
            }
            
            for(int j=0; j<array.length-1; j++)
                clause += "</t:Or>";
        }
        
        return clause;
    }
    
    /**
     * Prefers the column's other:DataSourceDataType and falls back to its EDM type name,
     * lower-cased to match the names convertValueForType tests.
     */
    private String getDataType(ColumnSet rsCol) throws ServiceException
    {
        String dataType = "";
    	ColumnInfo colInfo = ColumnMapper.findColumn(rsCol.getName(), m_table);
        dataType = colInfo.getAttribute("other:DataSourceDataType");
        if(OsUtils.isEmpty(dataType))
			dataType = ExchangeItemQuery.edmTypeName(colInfo);
        dataType = dataType.toLowerCase();
        return dataType;
    }
    
    /**
     * Only edm.datetime and edm.time values are reformatted; everything else passes through.
     */
    private static String convertValueForType(String value, String dataType) throws ServiceException
    {        
    	 if(dataType.equals("edm.datetime"))
    	 {
    		 DateFormatter formatter = DateFormatter.parse(value, false, true);
    		 value = formatter.format("yyyy-MM-dd'T'HH:mm:ssZ");
    	 }
    	 else if(dataType.equals("edm.time"))
    	 {
    		 DateFormatter formatter = DateFormatter.parse(value, false, true);
    		 value = formatter.format("HH:mm:sszzz");
    	 }
        return value;
    }
    
    
    /**
     * IS is not accepted. NOT_IN and IS_NOT pass this check but have no name in getOperatorName,
     * so they end there as "EXEC MODEL" or an error.
     */
    private boolean isSupportedOperator(ComparisonOperator operator)
    {
        if (operator == ComparisonOperator.BIGGER
            || operator == ComparisonOperator.LIKE
            || operator == ComparisonOperator.IN
            || operator == ComparisonOperator.NOT_IN
            || operator == ComparisonOperator.SMALLER
            || operator == ComparisonOperator.BIGGER_EQUAL
            || operator == ComparisonOperator.IS_NOT
            || operator == ComparisonOperator.SMALLER_EQUAL
            || operator == ComparisonOperator.EQUAL
            || operator == ComparisonOperator.NOT_EQUAL)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Maps an operator to its restriction element name; LIKE also sets m_usesLike. Unnamed
     * operators return "EXEC MODEL" when m_execModel is set and throw otherwise.
     */
    private String getOperatorName(ComparisonOperator operator) throws ServiceException
    {
        if ( operator == ComparisonOperator.EQUAL)
            return "IsEqualTo";
        else if (operator == ComparisonOperator.NOT_EQUAL)
            return "IsNotEqualTo";
        else if (operator == ComparisonOperator.SMALLER)
            return "IsLessThan";
        else if ( operator == ComparisonOperator.SMALLER_EQUAL)
            return "IsLessThanOrEqualTo";
        else if (operator == ComparisonOperator.BIGGER)
            return "IsGreaterThan";
        else if (operator == ComparisonOperator.BIGGER_EQUAL)
            return "IsGreaterThanOrEqualTo";
        else if (operator == ComparisonOperator.IN)
            return "IN";
        else if (operator == ComparisonOperator.LIKE)
        {
        	m_usesLike = true;
            return "LIKE";
        }
        else if( m_execModel )
        	return "EXEC MODEL";
        else
            throw ExceptionFactory.create(new ErrorInfo.Builder().text("Unsupported operator in filter criteria: ["+operator.toString()+"]").build());            
    }

    
    /**
     * Returns the SQL-style symbol for an operator, or null for one not listed.
     */
    public static String getOperatorSymbol( ComparisonOperator operator )
    {
		if( ComparisonOperator.EQUAL == operator )
		{
			return "=";
		}
		if( ComparisonOperator.BIGGER_EQUAL == operator )
		{
			return ">=";
		}
		if( ComparisonOperator.BIGGER == operator )
		{
			return ">" ;
		}
		if( ComparisonOperator.SMALLER_EQUAL == operator )
		{
			return "<=";
		}
		if( ComparisonOperator.SMALLER == operator )
		{
			return "<";
		}
		if( ComparisonOperator.NOT_EQUAL == operator )
		{
			return "!=";
		}
		if( ComparisonOperator.LIKE == operator )
		{
			return "LIKE";
		}
		if( ComparisonOperator.IS_NOT == operator )
		{
			return "IS NOT";
		}
		if( ComparisonOperator.IS == operator )
		{
			return "IS";
		}
		if( ComparisonOperator.IN == operator )
		{
			return "IN";
		}
		if( ComparisonOperator.NOT_IN == operator )
		{
			return "NOT IN";
		}
		if( ComparisonOperator.CONTAINS == operator )
		{
			return "CONTAINS";
		}
		return null;
	}

	/**
	 * Returns the table itself, so later walks change what the caller holds.
	 */
	public Hashtable getFilterValues() 
	{
		return filterValues;
	}
	
	public Hashtable getFormattedValues() 
	{
		return formattedValues;
	}
	
	/**
	 * From here on, methods delegate to the builders above under other names.
	 */
	public String buildFilter(RecordSet filterValues) throws ConnectorException
	{
		return getRestrictionXml(filterValues);
	}
	
	public String getSortOrder() throws ServiceException
	{
		return getSortOrderXml();
	}
	
	public String getSelectList()
	{
		return getFieldNames();
	}
	
	/**
	 * getKeyValues, getFolderValues and getCriteria all hand out the same equality table.
	 */
	public Hashtable getKeyValues()
	{
		return getFilterValues();
	}
	
	public Hashtable getFolderValues()
	{
		return getFilterValues();
	}
	
	public Hashtable getCriteria()
	{
		return getFilterValues();
	}
	
	public String getParentFolderId() throws ServiceException
	{
		return getItemXml();
	}
	
	public String getFolderId() throws ServiceException
	{
		return getItemXml();
	}
	
	public void collectColumns(StringBuilder xml, ExprList fields) throws ServiceException
	{
		appendFieldsAndValues(xml, fields);
	}
	
	public void appendColumns(StringBuilder xml, ExprList fields) throws ServiceException
	{
		appendFieldsAndValues(xml, fields);
	}
	
	public String getCreateColumns() throws ServiceException
	{
		return getFieldsXml();
	}
	
	public String getUpdateColumns() throws ServiceException
	{
		return getUpdateFieldsXml();
	}
	
	/**
	 * setWhere and applyCriteria only add equalities to filterValues; the WHERE read by
	 * getRestrictionXml stays the source's own.
	 */
	public void setWhere(DataSource filter) throws ServiceException
	{
		collectFilterValues(filter);
	}
	
	public void applyCriteria(DataSource filter) throws ServiceException
	{
		collectFilterValues(filter);
	}
	
	public Hashtable getColumnValues()
	{
		return getFormattedValues();
	}
	
	public Hashtable getValues()
	{
		return getFormattedValues();
	}
	
	/**
	 * Null unless an equality on parentfoldername was recorded by collectFilterValues or an
	 * emitted restriction.
	 */
	public String getParentFolderName()
	{
		return (String) getFilterValues().get("parentfoldername");
	}
}
