/*
 * Declares the output operations for writing an attachment's bytes, setting a named header and
 * writing one row given parallel type, name and value arrays.
 */
package BelriVel;

public abstract interface ItemWriter
{
	 public abstract void writeAttachment(
		      String oemJobID,
		      byte[] data,
		      String contentId,
		      String fileName,
		      String tableName,
		      boolean[] xmlHeader);
	 
	  public abstract void setHeader(String name, String value);
	  public abstract void writeRow(String oemJobID, String rowId, String contentId, int[] types, String[] names, String[] values, String[] table);
}
