package BelriVel;

import java.util.Hashtable;

/** A column a metadata reader builds from a property of an entity type, before it becomes a row of column metadata. */
public class EntityColumn {
    public String tableName;
    public String columnName;
    public String path;
    public String dataType;
    public boolean key;
    public boolean readOnly;
    public boolean filterable = true;
    public boolean hideFilter;
    public String referenceColumn;
    public Hashtable<String, String> extraProperties;
}
