package BelriVel;

import java.util.Hashtable;

/** The EWS operations by name: those of this build, and the registry of the scripts' operation names. */
public class EwsOperations {
    /**
     * Pairs of a script operation name and a simple class name. They are kept as names, so a class
     * need not exist in this build until create is called.
     */
    private static final String[][] NAMED = {
        {"ewsSendItem", "SendItemCommand"}, {"ewsMoveItem", "MoveItemCommand"},
        {"ewsCreateFolder", "CreateFolderOperation"}, {"ewsUpdateFolder", "UpdateFolderOperation"},
        {"ewsDeleteFolder", "ExchangeDeleteFolder"}, {"ewsGetFolder", "ExchangeGetFolderCommand"},
        {"ewsFindFolder", "ExchangeFolderQuery"}, {"ewsGetUserOofSettings", "OofSettingsFetcher"},
        {"ewsGetAttachment", "GetAttachmentOperation"}, {"ewsSendMail", "ExchangeSendMailAction"},
        {"ewsCreateAttachment", "CreateAttachmentOperation"}, {"ewsDeleteAttachment", "DeleteAttachmentCommand"},
        {"ewsGetRoomLists", "RoomListsRequest"}, {"ewsGetRooms", "RoomListQuery"},
        {"ewsGetUserAvailability", "UserAvailability"}
    };

    /** A new instance of BelriVel.&lt;simpleName&gt;; an error when this build does not have that operation. */
    public static CommandInterface create(String simpleName) throws OperationException {
        Class c;
        try {
            // The name is resolved only inside the BelriVel package; a missing class means this
            // build lacks the operation.
            c = Class.forName("BelriVel." + simpleName);
        } catch (ClassNotFoundException e) {
            throw new OperationException("ews:op", "The operation [" + simpleName + "] is not available in this build.");
        }
        try {
            // The class needs a public no-argument constructor. Any failure while creating it is
            // wrapped with its cause.
            return (CommandInterface) c.newInstance();
        } catch (Exception e) {
            throw new OperationException("ews:op", "The operation [" + simpleName + "] could not be created: " + e, e);
        }
    }

    /** Registers the scripts' ews* operation names in RsbEngine.getCache(); those of later builds by class name. */
    public static synchronized void registerDefaults() {
        Hashtable cache = RsbEngine.getCache();
        // 'ewsItems' is put last, so its presence marks a finished registration. Together with
        // synchronized, later calls change nothing.
        if (cache.containsKey("ewsItems")) {
            return;
        }
        cache.put("ewsFindItem", ExchangeFindItemOperation.class);
        cache.put("ewsGetItem", ExchangeGetItemOperation.class);
        cache.put("ewsOperation", ExchangeOperation.class);
        // These entries store class names as strings, unlike the entries around them, which store
        // Class objects.
        for (String[] entry : NAMED) {
            cache.put(entry[0], entry[1]);
        }
        cache.put("ewsInsertItem", InsertCommand.class);
        cache.put("ewsUpdateAttendees", UpdateAttendees.class);
        cache.put("ewsItems", EwsItemQuery.class);
        cache.put("graphQuery", ExchangeRestQuery.class);
    }
}
