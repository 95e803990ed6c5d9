package BelriVel;

/**
 * Selects columns by name.
 */
public interface ColumnSelector {
    boolean matches(String name);
}
