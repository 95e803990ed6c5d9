/*
 * Turns the custom mail folders of a mailbox into table rows by querying folders one level at a
 * time. execute fills the shared input record, then readPages runs folder queries, passing this
 * handler, until a reply marks the last item of the level. handleFolder takes each folder record,
 * updates the paging fields, builds the folder's path and queues folders that have children. Those
 * queued ids become the parents of the next level, until none remain or DirectoryRetrievalDepth is
 * reached.
 */
package BelriVel;

import java.util.HashMap;

public class FolderListHandler implements CommandInterface, ParameterizedOperation{
	protected  ActionContext context = null;
	protected RecordSet xmlNode = null;

	private String childCountList = "";
	/**
	 * Semicolon-terminated ids of folders with children found in the level being read; they become
	 * the parents of the next level.
	 */
	private String parentIds = "";
	private String nextPageOffset = "";
	private String totalItems = "";
	private String includesLastItem = "";
	private int childFolderCount = 0;
			
	// handles path for custom folder _ and __
	private HashMap<String, String> folderPaths = new HashMap<String, String>();
	
	// adds support for directoryretrievaldepth connection property
	private int maxDepth = -1;
	/**
	 * Levels below the top that have already been requested; compared with maxDepth, where -1
	 * means no limit.
	 */
	private int depth = 0;
    EngineConnection connection = null;

	
	public FolderListHandler(){}

	@Override
	public void execute(ActionContext info) throws ProviderException
	{
		this.context = info;
		xmlNode = info.getInput();
		this.connection = (EngineConnection) info.getObject("connection");
		
		//if "ShowCustomFoldersAsTables" is false then we shouldn't be executing this logic at all.
        boolean showCustomFoldersAsTables = OsUtils.toBoolean(connection.getProperty("showcustomfoldersastables"), false);
        // When the property is off, execute returns before any query, so no rows are emitted.
        if(!showCustomFoldersAsTables)
        	return;
        
		//configure
		OsUtils.copyParameters(info.getParameters(), xmlNode, false);
		ConnectionConfigurator.configure(info, xmlNode);
		maxDepth = OsUtils.toInt(connection.getProperty("DirectoryRetrievalDepth"), -1);
		// update folder fields
		xmlNode.setValue("select", "DisplayName,ChildFolderCount,FolderId,ParentFolderId");
		xmlNode.setValue("url", context.getParameter("server"));		  
		//Default Folder Fields
		xmlNode.setValue("fieldname#", "DisplayName");
		xmlNode.setValue("fielduri#", "folder:DisplayName");
		xmlNode.setValue("fieldname#", "ChildFolderCount");
		xmlNode.setValue("fielduri#", "folder:ChildFolderCount");
		xmlNode.setValue("fieldname#", "FolderId");
		xmlNode.setValue("fielduri#", "folder:FolderId");
		xmlNode.setValue("fieldname#", "ParentFolderId");
		xmlNode.setValue("fielduri#", "folder:ParentFolderId");
		// get path for in place archive and online archive differently
		if(OsUtils.toBoolean(xmlNode.getValue("useinplacearchive"), false)){
			// The archive root is the starting folder only when useinplacearchive is true.
			xmlNode.setValue("parentfoldername", "archivemsgfolderroot");
		}
		else{
			
			xmlNode.setValue("parentfoldername", "msgfolderroot");
		}
		
		//Execute loop until we have all folders
		readPages();
		
		// DirectoryRetrievalDepth support: query the collected parent folders level by level while within bounds.
		xmlNode.remove("parentfoldername");
		// parentfoldername is removed above so deeper levels are selected by parentfolderid alone,
		// and paging restarts at offset 0.
		xmlNode.setValue("nextpage", "0");
		
		while(!OsUtils.isNullOrEmpty(parentIds)){
			// if maxdepth set and depth is >= maxDepth, quit.
			if(maxDepth != -1 && depth >= maxDepth)
				break;
			
			// Worked bound: with maxDepth 2 the loop reads levels 1 and 2, then stops when depth
			// reaches 2; with maxDepth 0 only the top level is read.
			xmlNode.setValue("parentfolderid", parentIds);
			// Cleared before reading so handleFolder collects only this level's parents for the
			// next pass.
			childCountList = "";
			parentIds = "";
			depth++;
			
			// page the level as the top one
			readPages();
		}
		
	}

	// FindFolder page by page, until a reply includes the last folder of the level
	private void readPages() throws ProviderException{
		includesLastItem = "";
		nextPageOffset = "";
		while(!includesLastItem.contains("true")){
			// Preset to true so a reply whose records lack TotalItemsInView ends the loop;
			// otherwise handleFolder overwrites it with IncludesLastItemInRange.
			includesLastItem = "true";
			xmlNode.setValue("nextpage", "" + nextPageOffset);
			context.runCommand(new ExchangeFolderQuery(), xmlNode, this);
		}
	}

	//CommandInterface Required Methods
	@Override
	public String getVersionSuffix(){
		return "";
	}

	@Override
	public void handleFolder(RecordSet folder) throws ProviderException 
	{
		String repeatName = folder.getValue("xml:repeatelementname");
		String displayName = folder.getValue("displayname");
		String folderId = folder.getValue("folderid");
		if(OsUtils.isNullOrEmpty(folderId))
			folderId = folder.getValue("folderid@id");
		
		if(!OsUtils.isNullOrEmpty(folder.getValue("TotalItemsInView"))){
			// Paging fields are taken only from records carrying TotalItemsInView; the offset
			// defaults to 0 when absent.
			nextPageOffset = OsUtils.defaultIfEmpty(folder.getValue("IndexedPagingOffset"), "0");// default to 0
			totalItems =  folder.getValue("TotalItemsInView");
			includesLastItem = folder.getValue("IncludesLastItemInRange");
		}
			
		// handle recursion
		childFolderCount = OsUtils.toInt(folder.getValue("ChildFolderCount"), 0);				
		String parentFolderId = folder.getValue("parentfolderid");
		if(OsUtils.isNullOrEmpty(parentFolderId))
			parentFolderId = folder.getValue("parentfolderid@id");
				
		//keep a list of parent id's so we can follow up with another query for getting subdirectories.
		String folderName;
		String folderPath;
		// A parent path exists only if this handler has already handled the parent folder.
		String parentFldrPath = folderPaths.get(parentFolderId);
		if(!OsUtils.isNullOrEmpty(parentFldrPath))
		{
			// Underscores in names are doubled before the name is joined to the parent path with a
			// single underscore: folder My_Box under Projects gets the path Projects_My__Box.
			folderName = displayName.replace("_", "__");
			folderPath = parentFldrPath + "_" + folderName;
		}
		else
		{
			folderName = displayName.replace("_", "__");
			folderPath = folderName;
		}

		// Only folders with children are queued for the next level.
		if (childFolderCount > 0){
			childCountList += folderId + "|" + childFolderCount + ";";
			parentIds += folderId + ";";
		}
		
		folderPaths.put(folderId, folderPath);
        
        //set paging.
        context.setOutput("rows@next", totalItems + "|" + nextPageOffset + "|" + includesLastItem);
        
		// Set folder information
		if(!OsUtils.isNullOrEmpty(folderName) && repeatName.startsWith("Folder") &&
			!",calendar,contacts,deleteditems,drafts,inbox,journal,notes,outbox,sentitems,tasks,msgfolderroot,root,junkemail,searchfolders,voicemail,recoverableitemsroot,recoverableitemsdeletions,recoverableitemsversions,recoverableitemspurges,archiveroot,archivemsgfolderroot,archivedeleteditems,archiveinbox,archiverecoverableitemsroot,archiverecoverableitemsdeletions,archiverecoverableitemsversions,archiverecoverableitemspurges,syncissues,conflicts,localfailures,serverfailures,recipientcache,quickcontacts,conversationhistory,todosearch,mycontacts,directory,imcontactlist,peopleconnect,favorites,publicfoldersroot,adminauditlogs,".contains("," + folderName.toLowerCase().replace(" ", "") + ",") &&
			!",calendar,contacts,deleteditems,drafts,inbox,journal,notes,outbox,sentitems,tasks,msgfolderroot,root,junkemail,searchfolders,voicemail,recoverableitemsroot,recoverableitemsdeletions,recoverableitemsversions,recoverableitemspurges,archiveroot,archivemsgfolderroot,archivedeleteditems,archiverecoverableitemsroot,archiverecoverableitemsdeletions,archiverecoverableitemsversions,archiverecoverableitemspurges,publicfoldersroot,".contains("," + folderName.toLowerCase().replace(" ", "") + ",")){
			// A row is emitted only for a named record whose repeat element starts with Folder and
			// whose lowercased, space-free name is not a well-known folder; Sent Items becomes
			// sentitems and is skipped.
			context.setOutput("description", "Custom Item");
			context.setOutput("basecatalogname", "CData");
			context.setOutput("baseschemaname", "EWS");
			context.setOutput("tabletype", "TABLE");
			context.setOutput("other:customfolderid", folderId);
			context.setOutput("IsStandardTable", "false");
			String fname = folderPaths.get(folderId);
			if(OsUtils.isNullOrEmpty(fname))
				fname = folderName;
			context.setOutput("tablename", fname);
			
			context.emitRow();					
		}
		
	}


}
