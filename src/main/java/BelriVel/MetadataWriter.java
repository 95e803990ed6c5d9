/*
 * Extends ItemWriter with write calls for metadata. These cover references and links between
 * projects, schemas, plain, filtered, update, incremental and reference tables, datasets, unique
 * and other indexes, table and view statistics, views, procedures, events, parents, content and
 * entries. Every call returns void, so anything written goes only where the implementation puts
 * it. Tables and procedures each have an end call that takes only a name.
 */
package BelriVel;

/**
 * Writer for metadata items.
 */
public interface MetadataWriter extends ItemWriter {
	
	public void writeReference(String toTable, int xid, String method);	
	public void writeLink(String destProject, int destEntityID, String destPath, String sourceSubpath);
	
	public void writeSchema(String schemaName, int xid, String table);
	
	public void writeTable(String schemaName, String tableName,String selectString,String[] proto);
	public void writeFilteredTable(String schemaName, String tableName, String originalFilterString, boolean isScript, int[] valMap, String[] vals);
	public void writeDataset(String schemaName, String tableName, boolean isExportedDataset, int[] valMap, String[] vals);
	public void writeUpdateTable(String schemaName, String tableName, String originalFilterString, boolean isScript, String[] conditions, String[] updates, int[] dsIDs, String[] vals);
	
	public void writeIndex(String schemaName, String tableName, boolean isExportedDataset, int[] valMap, String[] vals);
	public void writeUniqueIndex(String schemaName, String tableName, boolean isExportedDataset, int[] valMap, String[] vals);
	/**
	 * Takes a row count as a long, next to the same condition, dataset-id and value arrays that
	 * writeIncrementalTable and writeReferenceTable take.
	 */
	public void writeTableStats(String schemaName, String schemaTable, long rowCount, boolean isIncrementalTable, String[] conditions, int[] dsIDs, String[] vals);
	public void writeIncrementalTable(String schemaName, String schemaTable, boolean isIncrementalTable, String[] conditions, int[] dsIDs, String[] vals);
	public void writeReferenceTable(String schemaName, String schemaTable, boolean isIncrementalTable, String[] conditions, int[] dsIDs, String[] vals);
		
	public void writeView(String schemaName, String tableName,String selectString,boolean isScript, int[] valMap, String[] vals);
	/**
	 * Unlike writeView, this takes an instance map and an index map instead of a single value map,
	 * plus three table-kind flags.
	 */
	public void writeViewStats(String schemaName, String tableName, long rowCount, boolean isIncrementalTable, boolean isReferenceTable, boolean isExportedDataset, String[] instanceMap, int[] indMap, String[] vals);

	public void writeProcedure(String spName, String category, int currentPrec, String currentName, String proto, String[] names, String[] types, boolean[] flags);

	/**
	 * Takes only the table name, so anything else about the table has to come from the write
	 * calls.
	 */
	public void endTable(String tableName);
	public void endProcedure(String spName);
	
	public void writeEvent(String name,int type,boolean[] vals);
	
	public void writeParent(String name, String absoluteParentPath, int defParentID);
	
	/**
	 * The content size is passed as a long, separately from the data bytes.
	 */
	public void writeContent(String name, String path, int type, long size, byte[] data);

	public void writeEntry(String name, String path, int type, int flags, String value);
}
