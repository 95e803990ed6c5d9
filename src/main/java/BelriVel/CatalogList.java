package BelriVel;

/**
 * The catalogs of a target database.
 */
public class CatalogList {
}
