/*
 * Output interface for command results that declares no behavior of its own. Nearly every method
 * takes a command id first, followed by a status and the fields of one kind of result.
 * writeItemsBatch, writeDeleteItem and writeCopyItem start with a folder key or source hint
 * instead.
 */
package BelriVel;

public interface ResponseWriter {
    /**
     * writeFlags, writeText and writeNamedText carry one payload after the status; writeValue
     * passes only an item id, and writeEntry a status with folder and item ids.
     */
    void writeFlags(String commandId, int status, boolean[] flags);
    void writeFieldList(String commandId, int status, String folderId, int[] fields, String[] nameFilters, String[] names, String[] types);
    void writeText(String commandId, int status, String body);
    void writeNamedText(String commandId, int status, String body);
    void writeValue(String commandId, String itemId);
    void writeEntry(String commandId, int status, String folderId, String itemId);
    void writeItemCreate(String commandId, String itemId, String changeKey, String responseCode, String mimeText, boolean[] flags, boolean[] extraFlags, String[] extraFields, String[] extraValues, String folderHint);
    /**
     * Column names and their int types arrive as separate arrays, alongside a maxRows value.
     */
    void writeRowsInfo(String commandId, String uidHint, String modSeqHint, int maxRows, String[] columnNames, int[] columnTypes);
    /**
     * Takes a whole batch at once, as arrays of item ids, uids, subjects, bodies, sizes, dates and
     * attachment data.
     */
    void writeItemsBatch(String folderKey, String offsetHint, String countHint, int flags, int[] itemIds, long[] uids, String[] subjects, String[] bodies, int[] sizes, long[] inReplyTo, long[] dates, long[] flagsBits, int[] sequence, int[] references, String[] attachments, int[] attachmentTypes);
    void writeItemDetails(String commandId, String folderId, String itemId, int rowCount, long uid, String changeKey, String subject, int size, long who, long to, long cc, int flagsBits, int dateBits, String classField, boolean hasAttachments, int[] attachmentIds);
    void writeSelection(String commandId, String folderId, String itemId, boolean selected, int[] selectionData);
    void writeItemUpdate(String commandId, String folderKey, String offsetHint, int flags, long uid, String identifierHint, String checksumHint, int sequence, long parentId, long generationId, long modSeq, int service, int kind, String version, boolean revision, int[] types);
    void writeSelectionUpdate(String commandId, String itemKey, String addressHint, boolean parsed, int[] binding);
    void writeFolderDetails(String commandId, String folderId, String parentId, int pid, int status, int errorCode, long error, String state, String statusText, int command, long command2, long server, long response, int resultCode, int flags, String rowCount, String[] nextUid, boolean recursive, int[] handlerData);
    /**
     * The two sync writers share the current key, the next key and the last sync time; one adds an
     * int flags value, the other a recursive switch.
     */
    void writeSyncKey(String commandId, String syncKey, String nextSyncKey, long lastSync, int flags, int[] folderIds);
    void writeSyncFlag(String commandId, String syncKey, String nextSyncKey, long lastSync, boolean recursive, int[] folderIds);

    /**
     * The move, delete and copy writers each end with an int array of related ids.
     */
    void writeMoveItem(String commandId, String itemId, String changeKey, String folderHint, int status, boolean recursive, int[] folderIds);
    void writeDeleteItem(String srcHint, String srcKey, String targetKey, boolean recursive, int[] linkIds);
    void writeCopyItem(String srcHint, String srcIdentifier, String targetKey,String changeKey,int[] ids);

}
