package BelriVel;

/**
 * A row of metadata of a target database: a procedure column or a table privilege.
 */
public class MetadataRow {
}
