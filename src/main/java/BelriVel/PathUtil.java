package BelriVel;

/**
 * Contains static helper methods that implement some of the common behavior around path handling
 */
public class PathUtil {

    // Default wildcard segment
    public static String WILDCARD = "%";   
    
	
    /**
     * Returns the last segment in a path. For instance, for a path "/Farms/%/Servers" this method would return "Servers".
     * If wildcards are allowed and the last segment is the wildcard, the segment before it is returned instead.
     *
     * @param inPath the path to parse
     * @param defaultSchemaName text appended, followed by "child", to a segment taken from before a wildcard
     * when returnTableOfImplicit is set
     * @param allowWildcard indicates whether a trailing wildcard segment is skipped
     */
    public static String getLastSegment(String inPath, String defaultSchemaName, boolean allowWildcard) throws Exception {
    	return getLastSegment(inPath, defaultSchemaName, allowWildcard, false);
    }
    public static String getLastSegment(String inPath, String defaultSchemaName, boolean allowWildcard, boolean returnTableOfImplicit) throws Exception {
    	return getSegmentName(inPath, defaultSchemaName, allowWildcard, returnTableOfImplicit, WILDCARD);
    }
    
    public static String getSegmentName(String inPath, String defaultSchemaName, boolean allowWildcard, boolean returnTableOfImplicit, String wildcard) throws Exception {
        // With no slash, lastIndexOf gives -1 and the whole path is the segment. "/Farms/%" with
        // wildcards allowed gives "Farms"; with returnTableOfImplicit and defaultSchemaName "X" it
        // gives "FarmsXchild".
        int slash = inPath.lastIndexOf('/');
        String segment = inPath.substring(slash + 1);

        if (allowWildcard && segment.equals(wildcard)) {
            // Take the second-to-last segment
            String newPath = inPath.substring(0, slash);
            slash = newPath.lastIndexOf('/');
            segment = newPath.substring(slash + 1);

            if (returnTableOfImplicit) {
                segment = segment + defaultSchemaName + "child";
            }
        }
        return segment;
    }
}
