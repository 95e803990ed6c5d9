/*
 * Holds a fixed, class-wide registry of service schemas and hands out per-service views of it.
 * When the class loads, initRegistry fills two static maps keyed by upper-cased service name. One
 * map holds a property table with a single SCHEMA entry naming the service. The other holds a list
 * of row arrays describing tables and views. forService and getExchange build an instance that
 * points at the registered table and list for a name, or keeps empty ones for an unknown name.
 * lookupValue, hasProperty and getPropertyNames read the properties, and toArray turns each row
 * array into a SourceRow of attributes.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
Registry of service schemas: each service name (stored upper-cased) maps to a set of properties and a list of table/view rows.
**/
public class ServiceSchema {
  /**
   * Maps an upper-cased service name to its property table; initRegistry fills it once with three
   * keys, EXCHANGE, EWS and MSGRAPH, each holding only SCHEMA mapped to the same name.
   */
  private static Hashtable<String, Hashtable<String, String>> schemas = new Hashtable<String, Hashtable<String, String>>(); 

	/**
	 * Maps an upper-cased service name to its row list, with the same three keys as schemas. Each
	 * row is a String array whose first element is TABLE or VIEW, followed by alternating
	 * attribute names and values, the layout toArray reads.
	 */
	private static Hashtable<String, List<String[]>> schemaRows = new Hashtable<String, List<String[]>>(); 
	
  /**
   * Empty unless forService finds the name registered, in which case this field is replaced by the
   * registry's own table object.
   */
  private Hashtable<String, String> properties = new Hashtable<String, String>();
  /**
   * Like properties, this starts as an empty list and becomes the registry's list once forService
   * finds a registered name.
   */
  private List<String[]> rows = new ArrayList<String[]>();

  static { initRegistry(); }
  /**
   * Private, so instances come only from forService or getExchange.
   */
  private ServiceSchema() {
  }
	
  /**
   * Returns null for a null or empty key or an absent key, otherwise the stored value. The
   * argument is upper-cased before the lookup, so lookupValue("schema") on an EWS schema yields
   * "EWS".
   */
  public String lookupValue(String key) 
  {
     String value=null;
     if (key!=null && key.length()>0)
     {
       // Property keys are stored upper-case (SCHEMA), so a lower- or mixed-case key would miss
       // without this step.
       key=key.toUpperCase();
       if (properties.containsKey(key))
         value=properties.get(key);
     }
     return value;
  }
	
	/**
	 * Returns the list object held by this instance. For a registered service it is the same list
	 * stored in schemaRows, so adding to or removing from it changes what later forService calls
	 * for that name see.
	 */
	public List<String[]> getRows()
	{
	  return rows;
	}

  public boolean hasProperty(String name)
  {
     // A Hashtable cannot store null values, so a non-null result means the key exists.
     return lookupValue(name)!=null;
  }

  /**
   * Keys come back as stored, in upper case, and in the Hashtable's enumeration order, which is
   * neither sorted nor insertion order.
   */
  public String[] getPropertyNames()
  {
    Enumeration enum1=properties.keys();
    // The array is sized from size(), so each enumerated key fills one slot.
    String[] n=new String[properties.size()];
    int i=0;
    while (enum1.hasMoreElements())
	  {
      n[i++]=(String)enum1.nextElement();
	}
    
    return n;	
  }

  /**
   * Works as forService("Exchange"), which becomes EXCHANGE. That entry has the SCHEMA property
   * but an empty row list, because addExchangeTables adds nothing.
   */
  public static ServiceSchema getExchange() throws ServiceException
  {
	    return forService("Exchange");
  }

  /**
   * The check ignores case; a null name throws NullPointerException at toUpperCase.
   */
  public static boolean isRegistered(String serviceName)
  {
	serviceName=serviceName.toUpperCase();
	return schemas.containsKey(serviceName);
  }
  
  /**
   * Never returns null: an unregistered name gives a schema with empty properties and rows, so
   * callers that must tell the two apart should call isRegistered. A null name throws
   * NullPointerException at toUpperCase.
   */
  public static ServiceSchema forService(String serviceName)  throws ServiceException
  {
	ServiceSchema s;
    // Registry keys are upper-case, so "ews", "Ews" and "EWS" all select the same entry.
    serviceName=serviceName.toUpperCase();
    
    s=new ServiceSchema();
	if (schemas.containsKey(serviceName))
	{
	  // initRegistry fills both maps for the same three names, so a name found in schemas also has
	  // a row list here.
	  s.properties=schemas.get(serviceName);
	  s.rows=schemaRows.get(serviceName);
	}
    return s;
  }
  
  /**
   * Runs once from the static initializer when the class loads, before any static method can read
   * the maps.
   */
  private static void initRegistry()
  {
	  schemas.put("EXCHANGE", new Hashtable<String, String>(java.util.Collections.singletonMap("SCHEMA", "EXCHANGE")));
	  schemas.put("EWS", new Hashtable<String, String>(java.util.Collections.singletonMap("SCHEMA", "EWS")));
	  schemas.put("MSGRAPH", new Hashtable<String, String>(java.util.Collections.singletonMap("SCHEMA", "MSGRAPH")));
	  List<String[]> exchangeTables = new ArrayList<String[]>();
	  // The list is registered before it is filled. The map holds the same list object that
	  // addExchangeTables then receives, so the order does not matter.
	  schemaRows.put("Exchange".toUpperCase(), exchangeTables);
	  addExchangeTables(exchangeTables);
	  
	  List<String[]> ewsTables = new ArrayList<String[]>();
	  addEwsTables(ewsTables);
	  schemaRows.put("EWS", ewsTables);
	  
	  List<String[]> graphTables=new ArrayList<String[]>();
	  // Tables are added before views, and the list keeps that order, so toArray yields the
	  // MSGRAPH tables first and the views after them.
	  addMsGraphTables(graphTables);
	  addMsGraphViews(graphTables);
	  schemaRows.put("MSGRAPH", graphTables);

  }
	
  /**
   * Adds no rows, so the EXCHANGE entry has an empty row list and toArray returns a zero-length
   * array for it.
   */
  private static void addExchangeTables(List<String[]> rows)
  {
  }

  /**
   * Each row is TABLE or VIEW, then title and desc pairs, then other:-prefixed flags given as the
   * strings true or false; RoomLists and Rooms also carry other:ExpansionUrl.
   */
  private static void addEwsTables(List<String[]> rows)
  {
    rows.add(new String[]{"TABLE","title","Calendar","desc","Create, update, delete, and query Calendar items.","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","true"});
    rows.add(new String[]{"VIEW","title","Calendar_ModifiedOccurrences","desc","Provides a filtered view of calendar items that have had their occurrences modified, such as rescheduled or updated recurring meetings. This is useful for tracking changes in recurring events over time.","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"TABLE","title","Calendar_OptionalAttendees","desc","The optional attendees for a particular event. An item Id must be specified when querying this view.","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","false"});
    rows.add(new String[]{"TABLE","title","Calendar_RequiredAttendees","desc","The required attendees for a particular event. An item Id must be specified when querying this view.","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","false"});
    rows.add(new String[]{"TABLE","title","Contacts","desc","Create, update, delete, and query Contacts items.","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","true"});
    rows.add(new String[]{"TABLE","title","DeletedItems","desc","Create, update, delete, and query Deleted Items.","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","true"});
    rows.add(new String[]{"TABLE","title","Drafts","desc","Create, update, delete, and query Drafts items.","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","true"});
    rows.add(new String[]{"TABLE","title","Folders","desc","Create, update, delete, and query subfolders for a given folder.","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","true"});
    rows.add(new String[]{"TABLE","title","Inbox","desc","Create, update, delete, and query Inbox items.","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","true"});
    rows.add(new String[]{"TABLE","title","JunkEmail","desc","Create, update, delete, and query Junk Email items.","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","true"});
    rows.add(new String[]{"TABLE","title","Outbox","desc","Create, update, delete, and query Outbox items.","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","true"});
    rows.add(new String[]{"VIEW","title","RoomLists","desc","List the room lists that are available within the Exchange organization.","other:ExpansionUrl","roomlists","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","Rooms","desc","List the roomsGets the rooms within the specified room list.","other:ExpansionUrl","rooms","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"TABLE","title","SentItems","desc","Create, update, delete, and query Sent Items.","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","true"});
    rows.add(new String[]{"TABLE","title","Tasks","desc","Create, update, delete, and query Tasks items.","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","true"});
  }

  /**
   * Builds one SourceRow per row, in list order, each from its own attribute table. The EWS
   * Calendar row has 11 elements, so it stores type=TABLE and then pairs at j=1,3,5,7,9:
   * title=Calendar, desc, other:isinsertable=true, other:isupdateable=true and
   * other:isdeletable=true.
   */
  public SourceRow[] toArray()
  {
    SourceRow[] out = new SourceRow[rows.size()];
    for (int i = 0; i < out.length; i++)
    {
      Hashtable<String, String> attributes = new Hashtable<String, String>();
      String[] row = rows.get(i);
      // Element 0 is the row kind and is stored under type.
      attributes.put("type", row[0]);
      // Pairs start at index 1, and the j + 1 bound stops before a final unpaired element, which
      // is dropped. Names are lower-cased, so other:ExpansionUrl is stored as other:expansionurl.
      // When a name repeats within a row, its last value wins.
      for (int j = 1; j + 1 < row.length; j += 2)
        attributes.put(row[j].toLowerCase(), row[j + 1]);
      out[i] = new SourceRow(attributes);
    }
    return out;
  }

  /**
   * Rows here may add other:entity, a path template with braced parts in other:ExpansionUrl,
   * other:requiredReferenceId, other:hasChildTables and other:containsReferenceKey. toArray stores
   * all of these as plain strings, with the braced parts unchanged.
   */
  private static void addMsGraphTables(List<String[]> rows)
  {
    rows.add(new String[]{"TABLE","title","Messages","desc","Create, update, delete, and query the messages of a mailbox.","other:entity","message","other:ExpansionUrl","mailFolders/{ParentFolderId}/messages","other:containsReferenceKey","mailFolder->parentFolderId","other:hasChildTables","true","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","true"});
    rows.add(new String[]{"TABLE","title","Events","desc","Create, update, delete, and query the events of the calendars.","other:entity","event","other:ExpansionUrl","calendars/{calendarId}/events","other:hasChildTables","true","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","true"});
    rows.add(new String[]{"VIEW","title","CalendarView","desc","The events of a time window, recurring ones as their occurrences; the last 30 days by default.","other:entity","event","other:ExpansionUrl","calendars/{calendarId}/calendarView","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","EventInstances","desc","The occurrences of an event in a time window. An EventId must be specified.","other:entity","event","other:ExpansionUrl","events/{eventId}/instances","other:requiredReferenceId","true","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"TABLE","title","Contacts","desc","Create, update, delete, and query contacts.","other:entity","contact","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","true"});
    rows.add(new String[]{"TABLE","title","MailFolders","desc","Create, update, delete, and query mail folders, their subfolders included.","other:entity","mailFolder","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","true"});
    rows.add(new String[]{"TABLE","title","Calendars","desc","Create, update, delete, and query calendars.","other:entity","calendar","other:hasChildTables","true","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","true"});
    rows.add(new String[]{"TABLE","title","CalendarGroups","desc","Create, update, delete, and query calendar groups.","other:entity","calendarGroup","other:hasChildTables","true","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","true"});
    rows.add(new String[]{"TABLE","title","Users","desc","Query the users of the organization.","other:entity","user","other:hasChildTables","true","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","true"});
    rows.add(new String[]{"TABLE","title","Groups","desc","Query the groups of the organization.","other:entity","group","other:hasChildTables","true","other:isInsertable","true","other:isUpdateable","true","other:isDeletable","true"});
    rows.add(new String[]{"TABLE","title","MessageAttachments","desc","The attachments of a message. A MessageId must be specified.","other:entity","attachment","other:ExpansionUrl","messages/{messageId}/attachments","other:requiredReferenceId","true","other:isInsertable","true","other:isUpdateable","false","other:isDeletable","true"});
    rows.add(new String[]{"TABLE","title","EventAttachments","desc","The attachments of an event. An EventId must be specified.","other:entity","attachment","other:ExpansionUrl","events/{eventId}/attachments","other:requiredReferenceId","true","other:isInsertable","true","other:isUpdateable","false","other:isDeletable","true"});
  }

  /**
   * Appends to the same list, after the rows from addMsGraphTables. Most entries are VIEW rows
   * with all three flags false, but ExtendedProperties is a TABLE with other:TableKind set to
   * Singleton.
   */
  private static void addMsGraphViews(List<String[]> rows)
  {
    rows.add(new String[]{"VIEW","title","EmailActivityUserDetail","desc","Get details about email activity users have performed.","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","EmailAppUsageUserDetail","desc","Get details about which activities users performed on the various email apps","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"TABLE","title","ExtendedProperties","desc","Create, update, delete, and query Contacts items.","other:entity","extendedProperties","other:TableKind","Singleton","other:isInsertable","true","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","GroupMembers","desc","Group Members table for Exchange data provider.","other:entity","user","other:ExpansionUrl","members","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","M365AppUserDetail","desc","Get a report that provides the details about which apps and platforms users have used","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","MailboxUsageDetails","desc","Get details about mailbox usage","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","Office365ActivationsUserDetail","desc","Get details about users who have activated Microsoft 365","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","Office365ActiveUserDetail","desc","Get details about Microsoft 365 active users","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","Office365GroupsActivityDetail","desc","Get details about Microsoft 365 groups activity by group","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","OneDriveActivityUserDetail","desc","Get details about OneDrive activity by user","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","OneDriveUsageAccountDetail","desc","Get details about OneDrive usage by account","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","SharePointActivityUserDetail","desc","Get details about SharePoint activity by user","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","SharePointSiteUsageDetail","desc","Get details about SharePoint site usage","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","SkypeForBusinessActivityUserDetail","desc","Get details about Skype for Business activity by user.","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","SkypeForBusinessDeviceUsageUserDetail","desc","Get details about Skype for Business device usage by user.","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","TeamsDeviceUsageUserDetail","desc","Get details about Microsoft Teams device usage by user.","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","TeamsUserActivityUserDetail","desc","Get details about Microsoft Teams user activity by user","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","YammerActivityUserDetail","desc","Get details about Yammer activity by user","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","YammerDeviceUsageUserDetail","desc","Get details about Yammer device usage by use","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
    rows.add(new String[]{"VIEW","title","YammerGroupsActivityDetail","desc","Get details about Yammer groups activity by group","other:isInsertable","false","other:isUpdateable","false","other:isDeletable","false"});
  }
	

}
