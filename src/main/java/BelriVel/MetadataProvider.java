package BelriVel;

/**
 * The metadata of a target database.
 */
public class MetadataProvider {
}
