package BelriVel;

/**
 * Makes the metadata of the columns of a result.
 */
public class ColumnInfos {

    /**
     * The column at that index (ordinal index + 1) under that name, type and description; it belongs to the base's
     * table and takes the base's size, flags and attributes when a base is given.
     */
    public static ColumnInfo create(int index, int dataType, Object unused, String name, String description, ColumnInfo base) {
        // Without a base the column belongs to no table and is searchable, nullable, read-only,
        // not hidden and not a key; index 0 gives ordinal 1.
        if (base == null)
            return new ColumnInfo(index + 1, "", "", "", name, dataType, 0, 0, 0, 0, false, true, false, true, true, false, false,
                    description, null, null);
        // Hidden is passed as the inverse of isVisible, which keeps the base's hidden flag; the
        // attributes table is shared with the base.
        return new ColumnInfo(index + 1, base.getCatalog(), base.getSchema(), base.getTable(), name, dataType, base.getFlags(),
                base.getSize(), base.getPrecision(), base.getScale(), base.isGenerated(), base.isSearchable(), !base.isVisible(),
                base.isNullable(), base.isReadOnly(), base.isKey(), base.isAutoIncrement(), description, base.getAttributes(),
                base.getExtendedProperties());
    }
}
