package BelriVel;

/**
 * A privilege on a table or column of a target database.
 */
public class MetadataEntry {
}
