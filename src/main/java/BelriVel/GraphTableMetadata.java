/*
 * Turns the rows returned by the metadata source into table and column definitions. It indexes
 * each row by its entity attribute and matches those entities against entity types in the schema
 * namespaces. loadSchema must run first: it fills the row array, the entity index, the view list
 * and the reference-key map that generateTables, processTable, addNavigationColumns and
 * buildColumn all read. generateTables then walks each row and hands matching entity types to
 * processTable, which removes handled rows from the working list and records navigation links as
 * child tables; after that, an extra id column is emitted for each recorded child. Order-by
 * support for emitted columns comes from a static table keyed by normalized table.column names.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Extends the base reader by overriding its load, table, column and column-metadata hooks, and
 * adds helpers that write extra columns straight into the column context.
 */
public class GraphTableMetadata extends BaseMetadataReader implements CommandInterface {
    private static Object LOCK = new Object();
    /**
     * First SchemaContext passed to processTable; generateTables hands this value, not its own
     * argument, on to processTable.
     */
    private SchemaContext cachedSchema = null;
    /**
     * Maps an entity name to the positions in rows (not rowList) of every source row whose entity
     * attribute names it; the positions stay valid because rows is only assigned in loadSchema and
     * never reordered.
     */
    private Hashtable<String, ArrayList<Integer>> rowIndexesByEntity = new Hashtable<String, ArrayList<Integer>>();
    
    /**
     * Entity type names, queued through an alias, that processTable should still build even though
     * no source row names them; one copy is removed each time such a table is built.
     */
    private ArrayList<String> pendingTables = new ArrayList<String>();
    /**
     * Source rows in query order; every index stored in rowIndexesByEntity refers to this array.
     */
    private SourceRow[] rows;
    /**
     * Working copy of rows that processTable shrinks as it builds each row's table, so afterwards
     * it holds only rows no entity type has matched.
     */
    private List<SourceRow> rowList = new ArrayList<SourceRow>();
    /**
     * Entity name to the two halves of its containsReferenceKey attribute split on "->": index 0
     * is the entity whose first row supplies the referenced Id, index 1 the column name compared
     * with a column's filter name in buildColumn.
     */
    private Hashtable<String, String[]> referenceKeys = new Hashtable<String, String[]>();
    
    /**
     * Row (table) name to the entity type names whose navigation links point at it;
     * addChildColumns turns each entry into a "<name>Id" column on that table, and duplicates are
     * kept.
     */
    private Hashtable<String, ArrayList<String>> childTables = new Hashtable<String, ArrayList<String>>();
    /**
     * Static and shared by all instances: normalized "table.column" key to the operators and
     * order-by flag allowed for that column.
     */
    private static Hashtable<String, FilterSpec> supportedOperators = new Hashtable<String, FilterSpec>();
    /**
     * Lower-cased names of rows whose type is VIEW; columns of these tables are marked read-only.
     */
    private ArrayList<String> viewNames = new ArrayList<String>();
    
    static {
        // Runs once when the class is initialized, so the operator table is filled before any
        // instance or getColumnFilters reads it.
        registerColumnFilters();
    }
    
    
    /**
     * Queries every source row once and builds the lookup structures the later hooks depend on.
     * beginLoad and ReferenceUtil.initialize run before the query, and endLoad runs only after the
     * inherited flags are set. Any exception raised while querying or reading attributes is
     * rethrown through ExceptionFactory.
     */
    @Override
    public void loadSchema(ActionContext columnContext) throws MetadataException {        
        super.beginLoad(columnContext);
        
        ReferenceUtil.initialize(schema, source);
        
        try {
           
            // Copies the result into an array so stored indexes keep pointing at the same rows
            // even after rowList loses entries.
            this.rows = source.query(null, null, null, false).toArray();
            for (int i = 0; i < this.rows.length; i++) {
            	
                this.rowList.add(this.rows[i]);
                
                // View names are lower-cased here, which is why buildColumn lower-cases
                // datasetName before checking this list.
                if (this.rows[i].getType().equals("VIEW")) {
                    viewNames.add(this.rows[i].getName().toLowerCase());
                }
                
                // Rows without an entity attribute are neither indexed nor given a reference key,
                // so processTable and addNavigationColumns cannot reach them by entity.
                if (!StringUtil.isNullOrEmpty(this.rows[i].getAttribute("entity"))) {
                	// Reuses the entity's existing index list or starts a new one, so several rows
                	// may share one entity; e.g. rows 2 and 5 both with entity "event" give event
                	// -> [2, 5].
                	ArrayList rowlist = this.rowIndexesByEntity.get(this.rows[i].getAttribute("entity")) == null ? new ArrayList<Integer>() : this.rowIndexesByEntity.get(this.rows[i].getAttribute("entity")); 
                	rowlist.add(i);
                    this.rowIndexesByEntity.put(this.rows[i].getAttribute("entity"), rowlist);
                    
                    // A value such as "A->bId" is stored as ["A", "bId"]; a later row with the
                    // same entity overwrites the earlier pair.
                    if (!StringUtil.isNullOrEmpty(this.rows[i].getAttribute("other:containsReferenceKey"))) {
                    	this.referenceKeys.put(this.rows[i].getAttribute("entity"), 
                    			new String[]{(StringUtil.split(this.rows[i].getAttribute("other:containsReferenceKey"), "->")[0]), 
                    					(StringUtil.split(this.rows[i].getAttribute("other:containsReferenceKey"), "->")[1])}); 
                    }                     
                } 
            }
        } catch (Exception ex) {
            throw ExceptionFactory.create(ex);
        }  
        
        // Inherited flags, not read anywhere in this class, set after indexing and before endLoad.
        flagP=false;
        flagR=false;
        flagUpperP=false;
        flagQ=true;
        flagLowerQ=false;
        
        super.endLoad(columnContext);
    }
    
    /**
     * Fills the shared operator table. Each key is "table.column" and each FilterSpec holds the
     * allowed operators as one comma-separated string; some entries use "NONE" or an empty string
     * in place of a list. setSupportsOrderBy(true) marks columns that may be ordered on and
     * returns the spec so it can be stored directly.
     */
    private static void registerColumnFilters() {
        supportedOperators.put("contacts.id", new FilterSpec("=, >=, <="));
	  	supportedOperators.put("contacts.changekey", new FilterSpec("NONE"));
	    supportedOperators.put("contacts.businessphones", new FilterSpec("="));
	    supportedOperators.put("contacts.children", new FilterSpec("="));
	    supportedOperators.put("contacts.homephones", new FilterSpec("="));
	    supportedOperators.put("contacts.imaddresses", new FilterSpec("="));
	    supportedOperators.put("contacts.parentfolderid", new FilterSpec("NONE"));
	    supportedOperators.put("contacts.personalnotes", new FilterSpec("NONE"));
	    supportedOperators.put("contacts.title", new FilterSpec("NONE"));
	    supportedOperators.put("contacts.yomicompanyname", new FilterSpec("NONE"));
	    supportedOperators.put("contacts.yomigivenname", new FilterSpec("NONE"));
	    supportedOperators.put("contacts.yomisurname", new FilterSpec("NONE"));
	    
	    // Within this class only the supportsOrderBy part of each entry is read; the operator
	    // strings are exposed through getColumnFilters.
	    supportedOperators.put("contacts.createddatetime", new FilterSpec("").setSupportsOrderBy(true));
	    supportedOperators.put("contacts.displayname", new FilterSpec("=, >=, <=, LIKE").setSupportsOrderBy(true));
	    supportedOperators.put("contacts.givenname", new FilterSpec("=, >=, <=, LIKE").setSupportsOrderBy(true));
	    supportedOperators.put("contacts.lastmodifieddatetime", new FilterSpec("").setSupportsOrderBy(true));
	    supportedOperators.put("contacts.surname", new FilterSpec("=, >=, <=, LIKE").setSupportsOrderBy(true));
	   
	    supportedOperators.put("contacts.userid", new FilterSpec("=, >=, <="));
	    
	    
	    
	    supportedOperators.put("events.id", new FilterSpec("=, >=, <="));
	  	supportedOperators.put("events.changekey", new FilterSpec("NONE"));
	  	supportedOperators.put("events.body_contenttype", new FilterSpec("="));
	  	supportedOperators.put("events.body_content", new FilterSpec("="));
	    supportedOperators.put("events.bodypreview", new FilterSpec("NONE"));
	    supportedOperators.put("events.isallday", new FilterSpec("="));
	    supportedOperators.put("events.iscancelled", new FilterSpec("="));
	    supportedOperators.put("events.isorganizer", new FilterSpec("="));
	    supportedOperators.put("events.isreminderon", new FilterSpec("NONE"));
	    supportedOperators.put("events.location_displayname", new FilterSpec("="));
	    supportedOperators.put("events.location_locationemailaddress", new FilterSpec("="));
	    supportedOperators.put("events.location_address_street", new FilterSpec("="));
	    supportedOperators.put("events.location_address_city", new FilterSpec("="));
	    supportedOperators.put("events.location_address_state", new FilterSpec("="));
	    supportedOperators.put("events.location_address_countryorregion", new FilterSpec("="));
	    supportedOperators.put("events.location_address_postalcode", new FilterSpec("="));
	    supportedOperators.put("events.location_coordinates_altitude", new FilterSpec("="));
	    supportedOperators.put("events.location_coordinates_latitude", new FilterSpec("="));
	    supportedOperators.put("events.location_coordinates_longitude", new FilterSpec("="));
	    supportedOperators.put("events.location_coordinates_accuracy", new FilterSpec("="));
	    supportedOperators.put("events.location_coordinates_altitudeaccuracy", new FilterSpec("="));
	    
	    supportedOperators.put("events.location_locationuri", new FilterSpec("="));
	    supportedOperators.put("events.location_locationtype", new FilterSpec("="));
	    supportedOperators.put("events.location_uniqueid", new FilterSpec("="));
	    supportedOperators.put("events.location_uniqueidtype", new FilterSpec("="));
	    
	    supportedOperators.put("events.onlinemeetingurl", new FilterSpec("NONE"));
	    supportedOperators.put("events.organizer_emailaddress_address", new FilterSpec("=,"));
	    supportedOperators.put("events.originalendtimezone", new FilterSpec("NONE"));
	    supportedOperators.put("events.originalstart", new FilterSpec("NONE"));
	    supportedOperators.put("events.originalstarttimeZone", new FilterSpec("NONE"));
	    supportedOperators.put("events.recurrence_pattern_type", new FilterSpec("NONE"));
	    supportedOperators.put("events.recurrence_pattern_interval", new FilterSpec("NONE"));
	    supportedOperators.put("events.recurrence_pattern_month", new FilterSpec("NONE"));
	    supportedOperators.put("events.recurrence_pattern_dayofmonth", new FilterSpec("NONE"));
	    supportedOperators.put("events.recurrence_pattern_daysofweek", new FilterSpec("NONE"));
	    supportedOperators.put("events.recurrence_pattern_firstdayofweek", new FilterSpec("NONE"));
	    supportedOperators.put("events.recurrence_pattern_index", new FilterSpec("NONE"));
	    supportedOperators.put("events.recurrence_range_type", new FilterSpec("NONE"));
	    supportedOperators.put("events.recurrence_range_startdate", new FilterSpec("NONE"));
	    supportedOperators.put("events.recurrence_range_enddate", new FilterSpec("NONE"));
	    supportedOperators.put("events.recurrence_range_recurrencetimezone", new FilterSpec("NONE"));
	    supportedOperators.put("events.recurrence_range_numberofoccurrences", new FilterSpec("NONE"));
	    supportedOperators.put("events.reminderminutesbeforestart", new FilterSpec("NONE"));
	    supportedOperators.put("events.responsestatus_response", new FilterSpec("="));
	    supportedOperators.put("events.responsestatus_time", new FilterSpec("="));
	    supportedOperators.put("events.seriesmasterid", new FilterSpec("NONE"));
	    
	    supportedOperators.put("events.createddatetime", new FilterSpec("=, >=, <=").setSupportsOrderBy(true));
	    supportedOperators.put("events.end_datetime", new FilterSpec("=, >=, <=").setSupportsOrderBy(true));
	    supportedOperators.put("events.importance", new FilterSpec("=").setSupportsOrderBy(true));
	    supportedOperators.put("events.lastmodifieddatetime", new FilterSpec("=, >=, <=").setSupportsOrderBy(true));
	    supportedOperators.put("events.start_datetime", new FilterSpec("=, >=, <=").setSupportsOrderBy(true));
	    supportedOperators.put("events.subject", new FilterSpec("=, >=, <=, LIKE").setSupportsOrderBy(true));
	    supportedOperators.put("events.type", new FilterSpec("="));
	    supportedOperators.put("events.webLink", new FilterSpec("="));
	    
	    supportedOperators.put("events.groupid", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("events.userid", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("events.onlinemeetingprovider", new FilterSpec("="));
	    supportedOperators.put("events.sensitivity", new FilterSpec("="));
	    supportedOperators.put("events.showas", new FilterSpec("="));
	    
	    
	    
	    
	    
	    supportedOperators.put("groups.id", new FilterSpec("=, >=, <=").setSupportsOrderBy(true));
	  	supportedOperators.put("groups.etag", new FilterSpec("NONE"));
	  	supportedOperators.put("groups.allowexternalsenders", new FilterSpec("NONE"));
	    supportedOperators.put("groups.autosubscribenewmembers", new FilterSpec("NONE"));
	    supportedOperators.put("groups.issubscribedbymail", new FilterSpec("NONE"));
	    supportedOperators.put("groups.unseencount", new FilterSpec("NONE"));
	    
	    supportedOperators.put("groups.isarchived", new FilterSpec("NONE"));
	    supportedOperators.put("groups.hasmemberswithlicenseerrors", new FilterSpec("NONE"));
	    supportedOperators.put("groups.createddatetime", new FilterSpec(">=, <=").setSupportsOrderBy(true));
	    supportedOperators.put("groups.displayname", new FilterSpec("=, >=, <=, LIKE").setSupportsOrderBy(true));
	    supportedOperators.put("groups.mail", new FilterSpec("=, >=, <=, LIKE").setSupportsOrderBy(true));
	    supportedOperators.put("groups.reneweddatetime", new FilterSpec(">=, <="));
	   
	    
	    
	    
	    supportedOperators.put("messages.id", new FilterSpec("=, >=, <=, LIKE"));
	  	supportedOperators.put("messages.changekey", new FilterSpec("NONE"));
	  	
	  	supportedOperators.put("messages.bccrecipients", new FilterSpec("=, >=, <=, LIKE, IS"));
	  	supportedOperators.put("messages.body_contenttype", new FilterSpec("="));
	    supportedOperators.put("messages.body_content", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("messages.bodypreview", new FilterSpec("NONE"));
	    
	    supportedOperators.put("messages.ccrecipients", new FilterSpec("=, >=, <=, LIKE, IS"));
	    // Date columns of this table accept strict > and < as well as >= and <=.
	    supportedOperators.put("messages.createddatetime", new FilterSpec(">, <, >=, <=").setSupportsOrderBy(true));
	    supportedOperators.put("messages.from_emailaddress_address", new FilterSpec("=, >=, <=, LIKE").setSupportsOrderBy(true));
	    supportedOperators.put("messages.importance", new FilterSpec("=").setSupportsOrderBy(true));
	    supportedOperators.put("messages.isdraft", new FilterSpec("=").setSupportsOrderBy(true));
	    supportedOperators.put("messages.isread", new FilterSpec("=").setSupportsOrderBy(true));
	    
	    supportedOperators.put("messages.internetmessageheaders", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("messages.lastmodifieddatetime", new FilterSpec(">, <, >=, <=").setSupportsOrderBy(true));
	    supportedOperators.put("messages.parentfolderid", new FilterSpec("=, LIKE"));
	    supportedOperators.put("messages.receiveddatetime", new FilterSpec(">, <, >=, <=").setSupportsOrderBy(true));
	    supportedOperators.put("messages.replyto", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("messages.sentdatetime", new FilterSpec(">, <, >=, <=").setSupportsOrderBy(true));
	    supportedOperators.put("messages.subject", new FilterSpec("=, >=, <=, LIKE").setSupportsOrderBy(true));
	    supportedOperators.put("messages.torecipients", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("messages.uniquebody_contenttype", new FilterSpec("="));
	    supportedOperators.put("messages.uniquebody_content", new FilterSpec("NONE"));
	    supportedOperators.put("messages.weblink", new FilterSpec("NONE"));
	    
	    supportedOperators.put("messages.userid", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("messages.flag_flagstatus", new FilterSpec("="));
	    supportedOperators.put("messages.inferenceclassification", new FilterSpec("="));
	   
	    
	    
	    
	    supportedOperators.put("users.id", new FilterSpec("=, >=, <=, LIKE, IS"));
	  	supportedOperators.put("users.deleteddatetime", new FilterSpec("=, >=, <=, LIKE, IS"));
	  	
	  	supportedOperators.put("users.accountenabled", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("users.city", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("users.companyname", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("users.country", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("users.createddatetime", new FilterSpec("=, >=, <=").setSupportsOrderBy(true));
	    supportedOperators.put("users.department", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("users.displayname", new FilterSpec("=, >=, <=, LIKE, IS").setSupportsOrderBy(true));
	    supportedOperators.put("users.givenname", new FilterSpec("=, >=, <=, LIKE, IS").setSupportsOrderBy(true));
	    
	    supportedOperators.put("users.jobtitle", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("users.mail", new FilterSpec("=, >=, <=, LIKE, IS").setSupportsOrderBy(true));
	    supportedOperators.put("users.mailnickname", new FilterSpec("=, >=, <=, LIKE, IS"));
	    
	    supportedOperators.put("users.mobilephone", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("users.officelocation", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("users.onpremisesdomainname", new FilterSpec("NONE"));
	    supportedOperators.put("users.onpremisesimmutableid", new FilterSpec("=, >=, <=, LIKE"));
	    
	    supportedOperators.put("users.onpremisesLastsyncdatetime", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("users.onpremisessamaccountname", new FilterSpec(">=, <=, LIKE"));
	    supportedOperators.put("users.onpremisessecurityidentifier", new FilterSpec("IS"));
	    
	    supportedOperators.put("users.onpremisessyncenabled", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("users.onpremisesuserprincipalname", new FilterSpec("=, >=, <=, LIKE"));
	    supportedOperators.put("users.postalcode", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("users.preferredlanguage", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("users.state", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("users.streetaddress", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("users.surname", new FilterSpec("=, >=, <=, LIKE, IS").setSupportsOrderBy(true));
	    supportedOperators.put("users.userprincipalname", new FilterSpec("=, >=, <=, LIKE, IS").setSupportsOrderBy(true));
	    supportedOperators.put("users.usertype", new FilterSpec("IS"));
	    
	    supportedOperators.put("users.passwordpolicies", new FilterSpec("=, >=, <=, LIKE, IS"));
	    supportedOperators.put("users.passwordprofile_password", new FilterSpec("="));
	    supportedOperators.put("users.passwordprofile_forcechangepasswordnextsignin", new FilterSpec("=, >=, <=, LIKE, IS"));
	    
	    
	    supportedOperators.put("mailfolders.id", new FilterSpec("=, >=, <="));
	  	supportedOperators.put("mailfolders.childfoldercount", new FilterSpec("NONE"));
	  	supportedOperators.put("mailfolders.displayname", new FilterSpec("NONE"));
	    supportedOperators.put("mailfolders.parentfolderid", new FilterSpec("=, >=, <="));
	    supportedOperators.put("mailfolders.totalitemcount", new FilterSpec("=, >=, <="));
	    supportedOperators.put("mailfolders.unreaditemcount", new FilterSpec("=, >=, <="));
	   
	    
	    supportedOperators.put("calendarview.body_contenttype", new FilterSpec("=, >=, <=, LIKE, IS"));
		supportedOperators.put("calendarview.importance", new FilterSpec("=, >=, <=, LIKE, IS"));
		
		supportedOperators.put("calendarview.location_locationtype", new FilterSpec("=, >=, <=, LIKE, IS"));
		supportedOperators.put("calendarview.location_uniqueIdtype", new FilterSpec("=, >=, <=, LIKE, IS"));
		supportedOperators.put("calendarview.onlinemeetingprovider", new FilterSpec("=, >=, <=, LIKE, IS"));
		supportedOperators.put("calendarview.recurrence_pattern_firstdayofweek", new FilterSpec("=, >=, <=, LIKE, IS"));
		supportedOperators.put("calendarview.recurrence_pattern_index", new FilterSpec("=, >=, <=, LIKE, IS"));
		supportedOperators.put("calendarview.recurrence_pattern_type", new FilterSpec("=, >=, <=, LIKE, IS"));
		supportedOperators.put("calendarview.recurrence_range_type", new FilterSpec("=, >=, <=, LIKE, IS"));
		supportedOperators.put("calendarview.responsestatus_response", new FilterSpec("=, >=, <=, LIKE, IS"));
		supportedOperators.put("calendarview.sensitivity", new FilterSpec("=, >=, <=, LIKE, IS"));
		supportedOperators.put("calendarview.showas", new FilterSpec("=, >=, <=, LIKE, IS"));
	   
		// Unlike most entries in this group, these two list a strict > and no LIKE.
		supportedOperators.put("calendarview.start_datetime", new FilterSpec("=, >=, >, <="));
    	supportedOperators.put("calendarview.end_datetime", new FilterSpec("=, >=, >, <="));
    	
		supportedOperators.put("calendarview.type", new FilterSpec("=, >=, <=, LIKE, IS"));
		
		supportedOperators.put("calendars.id", new FilterSpec("=, >=, <=, LIKE, IS"));
		supportedOperators.put("calendars.allowedonlinemeetingproviders", new FilterSpec("="));
		supportedOperators.put("calendars.color", new FilterSpec("="));
		supportedOperators.put("calendars.defaultonlinemeetingprovider", new FilterSpec("="));
		supportedOperators.put("calendars.name", new FilterSpec("=, >=, <=, LIKE").setSupportsOrderBy(true));
	    
		supportedOperators.put("calendargroups.id", new FilterSpec("=, >=, <="));
	  	supportedOperators.put("calendargroups.changekey", new FilterSpec("NONE"));
	  	supportedOperators.put("calendargroups.classid", new FilterSpec("="));
	    supportedOperators.put("calendargroups.name", new FilterSpec("=, >=, <=, LIKE, IS").setSupportsOrderBy(true));
	    
	}
	
    /**
     * Lets the base class generate its tables, then walks a snapshot of rowList so processTable
     * can remove rows from the live list without disturbing this loop. Child-table id columns are
     * added only after every row has been processed, because addNavigationColumns records child
     * links while other rows are still being built.
     */
    @Override
    protected void generateTables(SchemaContext schemaContext2, ActionContext columnContext) throws MetadataException {               

        super.generateTables(schemaContext2, columnContext);       
       
        List tableRows = new ArrayList();
        tableRows.addAll(this.rowList);
            
        for (int x = 0; x < tableRows.size(); x++)  {
        	String entity = ((SourceRow)tableRows.get(x)).getAttribute("entity");
        	
	        // Any row whose entity name contains "Attachment", in any case, gets an extra
	        // filterable userId column emitted straight to the column context before its entity
	        // type is processed.
	        if (StringUtil.containsIgnoreCase(entity, "Attachment")) {
				addColumn(this.columnContext, ((SourceRow)tableRows.get(x)).getName(), "userId", "Edm.String", 
						"false", "CData.UserId", true, "");
			}
	        
        	// The entity can match in more than one namespace; each match calls processTable, but
        	// a given row is built only once because built rows are removed from rowList.
        	for (SchemaNamespace schemaNamespace : schemaContext2.namespaces) {
	            if (schemaNamespace.entityTypes.containsKey("microsoft.graph." + entity)) {
	                EntityType entityType = (EntityType)schemaNamespace.entityTypes.get("microsoft.graph." + entity);
					// Receives the cached schema rather than schemaContext2, with the row name as
					// catalog name and the entity as the user-set argument.
					processTable(this.cachedSchema, columnContext, ((SourceRow)tableRows.get(x)).getName(), 
							entityType, schemaNamespace, null, entity);
			        // Clears the base class column buffer so columns gathered for this entity do
			        // not carry into the next one.
			        this.columnBuffer.clear();
			        
	            }
	        } 	                         
        }

        // Iterates rows, not rowList, so rows already removed still get their child id columns.
        for (SourceRow row : this.rows) {
            addChildColumns(row.getName());
        }
    }
    /**
     * Builds tables in two modes. For an entity named by at least one source row, it builds a
     * table for every remaining row with that entity, each under the row's own name, and removes
     * that row. For any other entity type, it builds the table only if an alias lookup put its
     * name in pendingTables, using the catalog name it was given, and then drops one copy of the
     * name. In both modes the entity's alias is queued first so the aliased type is built when it
     * is reached.
     */
    @Override
    protected void processTable(SchemaContext schemaContext2, ActionContext columnContext, String catalogName, 
    		EntityType tableElement, SchemaNamespace namespace, ParentLink parentLink, String userSet) throws MetadataException {
    	
    	if (this.rowIndexesByEntity.containsKey(tableElement.name)) {
    		for(int x = 0; x < rowList.size(); x++) {
    			 // This runs once per row still in rowList, so the alias's type name may be queued
    			 // several times; each build in the other branch removes one copy.
    			 if (!StringUtil.isNullOrEmpty(tableElement.alias)) {
    				 markPendingTable(schemaContext2, tableElement.alias);
    			 }
    			
    			if (tableElement.name.equals(this.rowList.get(x).getAttribute("entity"))) {
    				
    				super.processTable(schemaContext2, columnContext, this.rowList.get(x).getName(), 
    						tableElement, namespace, parentLink, userSet);
    				
    				// Navigation columns are added only when the row's hasChildTables attribute
    				// reads as true, with false as the default passed to getBoolean.
    				if (StringUtil.getBoolean(this.rowList.get(x).getAttribute("other:hasChildTables"), false))
    				    addNavigationColumns(tableElement);
    				
    				this.columnBuffer.clear();
    				
    				// Removing at x and stepping x back keeps the next row from being skipped:
    				// with matches at 0 and 1, row 0 is removed, x becomes -1 then 0, and the
    				// former row 1 is checked next.
    				this.rowList.remove(x--);
    			}
    		}
    	} else {
    		// Entity types with no source row that were not queued through an alias produce no
    		// table.
    		if (!pendingTables.contains(tableElement.name)) return;
    		
    		if (!StringUtil.isNullOrEmpty(tableElement.alias)) {
   			 markPendingTable(schemaContext2, tableElement.alias);
    		
    		}
    		
			super.processTable(schemaContext2, columnContext, catalogName, tableElement, namespace, parentLink, userSet);

			pendingTables.remove(tableElement.name);
			
    	}

    	// Only the first schema context is kept; later calls do not replace it.
    	if (cachedSchema == null) cachedSchema = schemaContext2;
    }
    
    /**
     * Examines each navigation property of an entity whose row has child tables. Collection links
     * from entities whose name contains neither "group" nor "user" add an id column pointing back
     * to the entity's first row. Collection links from group or user entities, and single links
     * from group entities to calendar rows, are recorded in childTables for addChildColumns. A
     * link to the entity itself is considered only when that entity has more than one row.
     */
    private void addNavigationColumns(EntityType type)
            		    throws MetadataException
            		  {
            		    Iterator propertyIterator = type.navigationProperties.iterator();
            		    while (propertyIterator.hasNext()) {
    	        		      NavigationProperty property = (NavigationProperty)propertyIterator.next();
    	        		      // Takes the text after the last '.', e.g. "ns.model.message" gives
    	        		      // "message", which is then looked up as an entity name.
    	        		      String navigationTable = StringUtil.splitOnChar(property.qualifiedName, '.')[(StringUtil.splitOnChar(property.qualifiedName, '.').length - 1)];
    	        		      
    	        		      // Skips a link whose target declares a reference key naming this
    	        		      // entity; that target's column gets its reference in buildColumn
    	        		      // instead.
    	        		      if ((this.referenceKeys.containsKey(navigationTable)) && (StringUtil.containsIgnoreCase(referenceKeys.get(navigationTable)[0], type.name)))
    	        		      	continue;
    	     
    	        		    // Requires the target to be an indexed entity and, for a self-link, at
    	        		    // least two rows of it, since index lists are never empty; a
    	        		    // single-row entity therefore never links to itself.
    	        		    if ((this.rowIndexesByEntity.containsKey(navigationTable)) && (!navigationTable.equalsIgnoreCase(type.name) || this.rowIndexesByEntity.get(navigationTable).size() != 1))
    		        				if (property.isCollection) {
    		        				  if (!StringUtil.containsIgnoreCase(type.name, "group") && !StringUtil.containsIgnoreCase(type.name, "user")) {
    			        				// ReferenceUtil picks a table name from the target's rows;
    			        				// the column is added only if that name contains the
    			        				// property name, or the type name plus the property name,
    			        				// ignoring case.
    			        				String refCol = ReferenceUtil.resolveReference(property.name, type.name, this.rows, this.rowIndexesByEntity.get(navigationTable));
    			        				if ((StringUtil.containsIgnoreCase(refCol, property.name)) || (StringUtil.containsIgnoreCase(refCol, type.name + property.name))) {
    			        				  // Adds a non-filterable "<type>Id" column to the
    			        				  // resolved table, referencing the Id of the first row
    			        				  // indexed under this entity; that entry exists because
    			        				  // processTable only calls here for indexed entities.
    			        				  addNonFilterColumn(this.columnContext, refCol, type.name + "Id", "Edm.String", 
    			        						  "false", type.name + "Id", true, this.rows[this.rowIndexesByEntity.get(type.name).get(0).intValue()].getName() + ".Id");
    			        				}
    		        				  } else  {
    		        						// For group and user entities, each target row whose
    		        						// name contains the property name records this entity
    		        						// as a child, so addChildColumns later puts a
    		        						// "<type>Id" column on that row's table.
    		        						for (int idx : this.rowIndexesByEntity.get(navigationTable)) {
    		        						  if ((StringUtil.containsIgnoreCase(this.rows[idx].getName(), property.name)) || 
    		        							  (StringUtil.containsIgnoreCase(this.rows[idx].getName(), type.name + property.name))) {
    		        							  addChildTable(this.rows[idx].getName(), type.name); 
    		        						  }
    		        						}
    		        					}
    		        				}
    	        		    else if ((this.rowIndexesByEntity.containsKey(navigationTable)) && (!navigationTable.equalsIgnoreCase(type.name) || this.rowIndexesByEntity.get(navigationTable).size() != 1)) {
	    	        		        // This else pairs with the nearest preceding if, the
	    	        		        // isCollection test, so this block handles single-valued links
	    	        		        // that already passed the outer condition.
	    	        		        for (int idx : this.rowIndexesByEntity.get(navigationTable)) {
	    	        		        	// Only a group entity linking to a row whose name contains
	    	        		        	// "calendars" is recorded.
	    	        		        	if ((StringUtil.containsIgnoreCase(this.rows[idx].getName(), "calendars")) && StringUtil.containsIgnoreCase(type.name, "group"))
	    	        		        		addChildTable(this.rows[idx].getName(), type.name);
	        		        		}
    	        		    }
            		    }
    }
    
    
    /**
     * Builds the column through the base class, then adds a reference to a parent table's Id when
     * the column is the entity's declared reference key, and read-only status for view tables. For
     * example, with the key pair ["A", "bId"] on this entity, a column whose filter name is "bid"
     * gets referenceColumn set to the first A row's name plus ".Id" and is marked for inclusion in
     * select.
     */
    @Override
    protected EntityColumn buildColumn(SchemaContext schemaContext2, String schemaName, EntityType entityType, 
    		QueryOptions queryOptions, String catalogName, String tableName, String datasetName, String label) throws MetadataException {
      EntityColumn column = super.buildColumn(schemaContext2, schemaName, entityType, queryOptions, catalogName, tableName, datasetName, label);

      
      if ((referenceKeys.containsKey(entityType.name)) && (StringUtil.equalsIgnoreCase(referenceKeys.get(entityType.name)[1], queryOptions.filterName))) {
    	  column.referenceColumn = this.rows[this.rowIndexesByEntity.get(referenceKeys.get(entityType.name)[0]).get(0).intValue()].getName() + ".Id";
    	  queryOptions.extraOptions.put("includeinselect", "true");
      }
      
      
      // datasetName is lower-cased to match the lower-cased entries in viewNames.
      if (this.viewNames.contains(datasetName.toLowerCase()))
          column.readOnly = true;
      
      return column;
    }

    /**
     * Final filter and decoration step for each base-built column before the base class records
     * it. Columns of tables whose name contains "users" are dropped when isUserVisible rejects
     * them. Otherwise, extra properties are copied, filtering is disabled where required, order-by
     * support comes from the operator table, and view columns become read-only instead of
     * receiving permissions.
     */
    @Override
    protected void addColumnMetadata(EntityColumn info) throws MetadataException {
        if (StringUtil.containsIgnoreCase(info.tableName, "users")) {
            if (!isUserVisible(info)) return;
        } 
        
        // Each extra property becomes a context property named "other:" plus its key, e.g. key "x"
        // is set as "other:x".
        if (info.extraProperties != null) {
            for (Enumeration e = info.extraProperties.keys(); e.hasMoreElements(); ) {
                String key = (String)e.nextElement();
                this.columnContext.setProperty("other:" + key, info.extraProperties.get(key));
            }
        }
        
        // Server-side filtering is switched off for every column when the
        // DisableServerSideFiltering setting is true, and always for the display name column of
        // mail folder tables.
        if (StringUtil.getBoolean(source.getSetting("DisableServerSideFiltering"), false)
    			|| (StringUtil.containsIgnoreCase(info.tableName, "Mailfolders") && StringUtil.containsIgnoreCase(info.columnName, "displayName"))) {
    		this.columnContext.setProperty("other:supportsfilter", 
    				StringUtil.booleanToString(false));
    	}
        
        // Builds the same key form as the operator table; a column missing from the table is
        // reported as not orderable.
        String colName = StringUtil.normalizeName(info.tableName) + "." +  StringUtil.normalizeName(info.columnName);
      
    	if (supportedOperators.containsKey(colName))
    		this.columnContext.setProperty("other:supportsorderby", 
    				supportedOperators.get(colName).supportsOrderBy + "");
    	else
    		this.columnContext.setProperty("other:supportsorderby", "false");
        
        // A column marked not filterable also has its filter hidden.
        if (!info.filterable) info.hideFilter = true;
        
        this.columnContext.setProperty("IsStandardColumn", "true");
        
        if (StringUtil.listContains(this.viewNames, info.tableName)) {
            info.readOnly = true;
        } else {
            // Permissions are applied only to columns of tables that are not views.
            ColumnPermissions.apply(info.tableName, info.columnName, this.columnContext);
        }
        super.addColumnMetadata(info);
      }
   
   
    /**
     * Emits one filterable column row with no replacement format that is not a pseudo column.
     */
    protected void addColumn(ActionContext columnContext2, String tableName, String colName, String dataType, String isPk, String internalName,
                                 boolean reflectValue, String references)
            throws MetadataException
          {
            writeColumnProperties(columnContext2, tableName, colName, dataType, isPk, internalName, 
           		 reflectValue, null, true, references, false);
          }
    /**
     * Same as addColumn except that the column is not marked valid in WHERE clauses.
     */
    protected void addNonFilterColumn(ActionContext columnContext2, String tableName, String colName, String dataType, String isPk, String internalName,
            boolean reflectValue, String references)
    		throws MetadataException
    						{
    	writeColumnProperties(columnContext2, tableName, colName, dataType, isPk, internalName, 
    			reflectValue, null, false, references, false);
    						}
    /**
     * Writes every property of one column into the context and calls finishRow last, after all
     * properties are set. The optional properties isvalidinwhere, includeinpostdata, reflectvalue
     * and References are set only when requested or non-empty.
     */
    protected void writeColumnProperties(ActionContext columnContext, String tableName, String colName, String dataType, String isPk,
                                             String internalName, boolean reflectValue, String replacementFormat, boolean allowFiltering, String references,
                                             boolean isSystem)
                throws MetadataException
              {
                columnContext.setProperty("ColumnName", colName);
                columnContext.setProperty("other:datasourcedatatype", dataType);
                // The source type string is mapped to an internal type whose name is stored, while
                // the raw string is kept under datasourcedatatype.
                DataTypes datatype = TypeMapper.mapType(dataType);
                String datatypeName = toDataTypeName(datatype);
                columnContext.setProperty("DataTypeName", datatypeName);
                if (allowFiltering)
                    columnContext.setProperty("other:isvalidinwhere", "true");
                columnContext.setProperty("IsKey", isPk);
                columnContext.setProperty("other:internalcolumnname", internalName);
                if (!StringUtil.isNullOrEmpty(replacementFormat))
                    columnContext.setProperty("other:includeinpostdata", replacementFormat);
                
                if (reflectValue)
                    columnContext.setProperty("other:reflectvalue", "true");
                if (!StringUtil.isNullOrEmpty(references)) {
                    columnContext.setProperty("References", references);
                }
                
                // Same key form and same fallback to "false" as the order-by lookup in
                // addColumnMetadata.
                String colName2 = StringUtil.normalizeName(tableName) + "." +  StringUtil.normalizeName(colName);
              
                if (supportedOperators.containsKey(colName2))
                	columnContext.setProperty("other:supportsorderby", 
                			supportedOperators.get(colName2).supportsOrderBy + "");
                else
                	columnContext.setProperty("other:supportsorderby", "false");
                
                // isSystem is written as the text "true" or "false".
                columnContext.setProperty("IsPseudoColumn", isSystem + "");
                columnContext.setProperty("TableName", tableName);
                columnContext.setProperty("BaseCatalogName", this.source.getCatalogName());
                columnContext.setProperty("BaseSchemaName", this.source.getSchemaName());
                // View tables get IsReadOnly; other tables get their permissions from
                // ColumnPermissions.
                if (StringUtil.listContains(this.viewNames, tableName)) {
                    columnContext.setProperty("IsReadOnly", "true");
                } else {
                    ColumnPermissions.apply(tableName, colName, columnContext);
                }
              
                columnContext.setProperty("IsStandardColumn", "true");
                
                columnContext.finishRow();
              }
              
    /**
     * Queues the type found for tableName under the type's own name, which is what processTable
     * compares against; a name with no matching type queues nothing.
     */
    protected void markPendingTable(SchemaContext schemaContext2, String tableName) {
      EntityType type = findEntityType(schemaContext2.namespaces, tableName);
      if (type != null) {
        this.pendingTables.add(type.name);
      }
    }
    /**
     * Appends childTable to the parent's list, creating the list on first use; the same child can
     * be listed more than once.
     */
    protected void addChildTable(String parentTable, String childTable) {
    	
    	if (childTables.containsKey(parentTable)) {
    		childTables.get(parentTable).add(childTable);
    	} else {
    		ArrayList<String> children = new ArrayList<String>();
    		children.add(childTable);
    		childTables.put(parentTable, children);
    	}
    }
   /**
    * Adds one filterable, reflected "<child>Id" string column for each recorded child, e.g.
    * children [Group] give a "GroupId" column whose internal name is a fixed prefix plus
    * "GroupId". Tables without recorded children get nothing.
    */
   protected void addChildColumns(String tableName)
    		    throws MetadataException
    		  {
    		    if (this.childTables.containsKey(tableName)) {
    		      for (String relatedTable : this.childTables.get(tableName)) {
    		    	  addColumn(this.columnContext, 
    		    			  tableName, relatedTable + "Id", 
    		    			  "Edm.String", "false", "CData." + relatedTable + "Id", true, "");
    		      }
    		    }
    		  }
    
    /**
     * Returns the shared static table itself, so changes made through it affect every instance.
     */
    public static Hashtable<String, FilterSpec> getColumnFilters() {    	
    	return supportedOperators;
    }
}
