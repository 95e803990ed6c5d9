/*
 * Builds and runs a paged OData read for one entity, with special handling for mail folders,
 * calendar views, users and extended properties. prepareRequest sets paging, headers and the URL
 * from the query's table definition, then calls super.execute, which delivers records to
 * processEntry. When the query names no folder id, processEntry queues a childFolders request for
 * each mail folder until maxDepth is reached; -1 means no depth limit. depthById records the depth
 * of each queued folder's children and is saved in the context state, so a later request from a
 * rows@next link can restore currentDepth. Some service errors end the request with no rows
 * instead of failing.
 */
package BelriVel;

import java.util.HashMap;
import java.util.List;

public class ExchangeRestQuery extends ODataCommand implements CommandInterface {
	/**
	 * Taken from the context's "query" attribute in prepareRequest; its entity and table
	 * definition drive the rest of the setup.
	 */
	protected NativeQuery queryObject = null;
	/**
	 * Compared case-insensitively throughout to choose per-entity behaviour.
	 */
	protected String entityName = null;
	/**
	 * Used to (re)build M365 native URLs.
	 */
	protected ODataQueryBuilder urlBuilder;

	/**Maximum allowed depth when fetching children folders*/
	private int maxDepth;
	/**Tracks current depth for each folder*/
	private HashMap<String, Integer> depthById = new HashMap<String, Integer>();
	/**The current folder depth*/
	private int currentDepth = 0;
	/**Whether no id is specified in the query condition*/
	private boolean idMissing = false;

	/** {@inheritDoc} */
	@Override
	public void prepareRequest(ActionContext context) throws EngineException {
		// Must run first, because settings, requestParams and actionContext used below are set up
		// by it.
		super.initialize(context);
		setDateFormat("yyyy-MM-dd'T'HH:mm:ss.fffZ");
		protocolVersion = "4.0";
		pageSize = 999;
		maxDepth = settings.getInt("DirectoryRetrievalDepth", 5);
		ReferenceUtil.applySettings(requestParams, settings);
		queryObject = (NativeQuery) context.getAttribute("query");
		// True when the table definition carries no id value; only then does processEntry follow
		// child folders.
		idMissing = OsUtils.isEmpty(ColumnMapper.getValue( (DataSource) queryObject.getTable().getDefinition(), "id"));
		entityName = queryObject.getEntity().getName();
		urlBuilder = new ODataQueryBuilder(queryObject.getTable().getDefinition());
		// Both fields refer to the same builder, so later calls through queryBuilder also affect
		// urlBuilder.
		queryBuilder = urlBuilder;
		urlBuilder.setContext(actionContext);
		// This pair of parameters adds one request header, ConsistencyLevel: eventual.
		requestParams.put("header:name", "ConsistencyLevel");
		requestParams.put("header:value", "eventual");
		requestUrl = urlBuilder.buildUrlPath();
		// Presetting nextUrl makes the built path the first page to fetch.
		if (urlBuilder.needsExpansionFlag())
			nextUrl = requestUrl;
		entityRef = urlBuilder.getEntityRef();
		entitySet = urlBuilder.getEntitySet();

		queryBuilder.setPropertyNames(urlBuilder.getPropertyNames());
		queryBuilder.setExpandable(true);

		supported = urlBuilder.isSupported();
		if (!OsUtils.isEmpty(urlBuilder.getCalendarRange()))
			requestParams.put("customurlparams", urlBuilder.getCalendarRange());

		if (queryObject != null && OsUtils.equalsIgnoreCase(entityName, "CalendarView")) {
			// Calendar view results come from a single request, with no further pages followed.
			pagingEnabled = false;
		}

		if (OsUtils.equalsIgnoreCase(entityName, "mailfolders")) {
			// A non-empty rows@next means this is a continuation of an earlier child-folder
			// request.
			if (!OsUtils.isEmpty(actionContext.getString("rows@next"))) {
				// Stripping the base path and "/" leaves "<id>/childFolders...", for example
				// "base/AAA/childFolders?$skip=10" becomes "AAA/childFolders?$skip=10", and the
				// text before the first "/" is the folder id AAA.
				String nextPageId = OsUtils.replace(actionContext
						.getString("rows@next"), urlBuilder.buildUrlPath() + "/", "");
				if (!OsUtils.isEmpty(nextPageId)) {
					String id = nextPageId.substring(0, nextPageId.indexOf("/"));
					// Restores the map that followChildFolders saved in the state on an earlier
					// request.
					depthById = (HashMap<String, Integer>) ColumnMapper.getValue(ColumnMapper.getState(context), "depthById");
					if (depthById != null && depthById.size() != 0 && depthById.containsKey(id)) {
						// A link without skip is the first page of that folder's children, so its
						// entry is taken out; a skip link is a later page of the same folder, so
						// the entry is kept for the pages after it.
						if (!OsUtils.contains(context.getString("rows@next"), "skip", true)) {
							currentDepth = depthById.remove(id);
						} else {
							currentDepth = depthById.get(id);
						}
					}
				}
			} else if (urlBuilder.parameters.containsKey("parentfolderid")
					&& !urlBuilder.parameters.containsKey("id")) {
					// With only parentfolderid given, the first request goes straight to that
					// folder's childFolders through nextUrl instead of the page provider queue.
					followChildFolders(requestParams, false);
				}
		}

		if (OsUtils.equalsIgnoreCase(entityName, "users")) {
			queryBuilder.setExpandMode("ExpandAll");
		}
		try {
			// Runs the request; each returned record passes through processEntry.
			super.execute(context);
		} catch (ServiceException e) {
			String msg = OsUtils.getMessage(e);
			// For these mailbox entities, access-denied or item-not-found errors end the request
			// with no rows.
			if ((entityName.equalsIgnoreCase("events")
			        || entityName.equalsIgnoreCase("calendars")
					|| entityName.equalsIgnoreCase("contacts")
					|| entityName.equalsIgnoreCase("mailfolders")
					|| entityName.equalsIgnoreCase("messages"))
					&& (msg.contains("[ErrorAccessDenied] Access is denied. Check credentials and try again.")
					|| msg.contains("[ErrorItemNotFound] The specified object was not found in the store"))) {
				return;
			} else if (entityName.equalsIgnoreCase("calendargroups")
					&& msg.contains("[ErrorNotSupported] Specified method is not supported.")) {
				return;
			} else if (OsUtils.equalsIgnoreCase(entityName, "MessageAttachments")
					&& OsUtils.contains(msg, "doesn't belong to the targeted mailbox", true)) {
				return;
			} else if(msg.contains("Resource could not be discovered.")
					|| msg.contains("REST API is not yet supported for this mailbox.")
					|| msg.contains("MailboxNotEnabledForRESTAPI")) {
				// Mailbox-availability errors are rethrown as a newly built exception carrying the
				// same message.
				throw ErrorMessageBuilder.createException(new MessageBuilder.Builder().setMessage(OsUtils.getMessage(e)).build());
			} else if (OsUtils.contains(msg,
					"ErrorInvalidId", true)) {
				// invalid ids are ignored
			}
			else {
				// Any other failure propagates unchanged.
				throw e;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void applyCustomQueryOptions() throws EngineException {
		// Every request asks the service for a total count.
		requestParams.put("customqueryoptions", "$count=true&");
		// Extended properties are read through expansion: each json id is mapped to entityid, and
		// rows are pushed from the singleValueExtendedProperties navigation.
		if (OsUtils.equalsIgnoreCase(queryObject.getEntity().getName(), "ExtendedProperties")) {
			requestParams.put("expand", queryBuilder.getExpand());
			requestParams.put("elementmap:path", "json/id");
			requestParams.put("elementmap:name", "entityid");
			requestParams.put("pushOnNavigation", "singleValueExtendedProperties");
			navigationProperty = "singleValueExtendedProperties";
		}
		// $top is sent only on a first page with a positive limit and no direct URL; for example,
		// rowLimit 50 with skipCount 0 gives top=50.
		if (limitRows && skipCount <= 0 && rowLimit > 0 && OsUtils.isEmpty(requestParams.get("directurl"))) {
			requestParams.put("top", "" + rowLimit);
		}
	}


	@Override
	protected String buildSelectClause(String table, List<ColumnInfo> fixed, boolean processEntryEnabled, boolean invisible)
			throws EngineException {
		String filter = super.buildSelectClause(table, fixed, processEntryEnabled, invisible);
		// Mail folders need childfoldercount in any non-empty select list so the folder data
		// includes it; it is appended only when the list does not already name it.
		if (OsUtils.equalsIgnoreCase(entityName, "mailfolders")
				&& !OsUtils.isEmpty(filter) && !OsUtils.contains(filter, "childFolderCount", true)){
			filter += ",childfoldercount";
		}
		return filter;
	}

	/** {@inheritDoc} */
	@Override
	public void processEntry(RecordSet record) throws EngineException {
		//idMissing means query condition doesn't contain id
		//to get the deep subfolder we need to check its parent folder id
		if (OsUtils.equalsIgnoreCase(entityName, "mailfolders")
				&& idMissing && (maxDepth > currentDepth || maxDepth == -1)) {
			// Each folder record below the depth limit queues its own childFolders request before
			// the record is passed on.
			followChildFolders(record, true);
		}
		super.processEntry(record);
	}

	/**
	 * Generate next batch request for getting children folders of given folder.
	 * @param record A data collection should contain id.
	 * @throws EngineException 
	 */
	private void followChildFolders(RecordSet record, boolean enqueue) throws EngineException {
		// The parentfolderid case passes regardless of depth, so the initial lookup from
		// prepareRequest is never blocked by the limit.
		if(currentDepth < maxDepth || maxDepth == -1
				|| urlBuilder.parameters.containsKey("parentfolderid")) {
			String id = record.get("id");
			//Without an id, fall back to the parentfolderid parameter
			if(OsUtils.isEmpty(id)
					&& urlBuilder.parameters.containsKey("parentfolderid")) {
				id = urlBuilder.parameters.get("parentfolderid");
				// Removing the parameter means this fallback applies once; later folders use their
				// own record ids.
				urlBuilder.parameters.remove("parentfolderid");
			}
			requestUrl = urlBuilder.buildUrlPath() + "/" + id
						+ "/childFolders";
			// Children sit one level deeper: a folder seen at currentDepth 0 stores depth 1, which
			// prepareRequest restores when that childFolders URL is read.
			depthById.put(id, currentDepth + 1);
			if (!enqueue) {
				nextUrl = requestUrl;
			//queue the request on the page provider and keep the depths for later pages
			} else {
				((PageProvider) actionContext.getAttribute("pageprovider")).addUrl(requestUrl);
				ColumnMapper.setValue(ColumnMapper.getState(actionContext), "depthById", depthById);
			}
		}
	}

}
