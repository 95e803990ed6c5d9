package BelriVel;

/** The ConfigParser under the name the item operations use. */
public class ColumnMapper extends ConfigParser {
}
