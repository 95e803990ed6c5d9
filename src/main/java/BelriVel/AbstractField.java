package BelriVel;

/**
 * A field a query groups by or names.
 */
public interface AbstractField {
}
