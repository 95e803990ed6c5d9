/*
 * Callback contract with eight methods that report mailbox changes: errors, item creation, update
 * and deletion, attachments added or removed, and folder changes and deletions. Each event arrives
 * as flat arguments such as ids, change keys, raw object bytes and flag arrays rather than as one
 * event object.
 */
package BelriVel;

public interface MailboxEventSink
{
    void onError(int errorCode, String errorMessage);
    void onItemCreated(int folderType, String folderId, int itemType, String itemId,
        String itemClass, String subject, String changeKey,
        boolean isRead, byte[] objectBinaryValue, String parentFolderId, int importance);
    void onAttachmentAdded(String itemId, int attachmentId, int attachmentSize, String attachmentName);
    void onAttachmentRemoved(String itemId, int attachmentId, int attachmentSize, String attachmentName);
    void onFolderChanged(String folderId, int objectType, String objectId);
    void onItemUpdated(String itemId, int objectType, byte[] objectBinaryValue, 
        String parentFolderId, String folderChangeKey, String itemChangeKey, boolean[] updateFlags);
    void onItemDeleted(String folderId, int itemType, byte[] objectBinaryValue,
        String itemId, String folderChangeKey, String itemChangeKey, boolean[] updateFlags);
    void onFolderDeleted(String folderId, int objectType, String objectId);
}
