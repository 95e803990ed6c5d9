package BelriVel;

import java.util.Map;
import java.util.Vector;

/**
 * The operation that reads the tables' columns from the CSDL of an OData service ({Url}$metadata): for each table
 * it names, one row of column metadata per property of the table's entity type, a complex property giving one
 * column per property of its type (From_EmailAddress_Address, its OData path from/emailAddress/address in
 * other:internalname). A row holds ColumnName, TableName, DataTypeName, IsKey, IsReadOnly, References,
 * IsPseudoColumn, BaseCatalogName, BaseSchemaName and other:* attributes.
 */
public abstract class BaseMetadataReader implements CommandInterface {
    protected SchemaContext schema;
    protected EngineConnection source;
    protected ActionContext columnContext;
    protected Vector columnBuffer = new Vector();
    protected boolean flagP;
    protected boolean flagR;
    protected boolean flagUpperP;
    protected boolean flagQ;
    protected boolean flagLowerQ;

    public void execute(ActionContext ctx) throws MetadataException {
        loadSchema(ctx);
    }

    /**
     * beginLoad has to run first: it sets schema, source and columnContext, which generateTables
     * and addColumnMetadata read.
     */
    public void loadSchema(ActionContext ctx) throws MetadataException {
        beginLoad(ctx);
        endLoad(ctx);
    }

    /** Reads the service's CSDL with the connection of the context. */
    protected void beginLoad(ActionContext ctx) throws MetadataException {
        columnContext = ctx;
        source = (EngineConnection) ctx.getObject("connection");
        HttpRequest http = new HttpRequest(null, ctx);
        // With no token found, the $metadata request goes out with no Authorization header.
        String token = OAuthToken.find(source);
        if (token != null)
            http.setAuthorization("Bearer " + token);
        // The base URL and "$metadata" are joined with no separator added between them.
        schema = SchemaContext.parse(ODataCommand.send(http, "GET", GraphUrlUtil.getBaseUrl(source) + "$metadata", null));
    }

    protected void endLoad(ActionContext ctx) throws MetadataException {
        generateTables(schema, ctx);
    }

    /** Writes the columns of the tables; a reader names its tables, the base none. */
    protected void generateTables(SchemaContext schemaContext, ActionContext ctx) throws MetadataException {
    }

    /** Writes the columns of the table from the properties of its entity type. */
    protected void processTable(SchemaContext schemaContext, ActionContext ctx, String table, EntityType type, SchemaNamespace namespace,
            ParentLink parentLink, String userSet) throws MetadataException {
        // A null table writes no rows at all.
        if (table != null)
            addProperties(schemaContext, namespace, type, table, type, "", "");
    }

    private void addProperties(SchemaContext schemaContext, SchemaNamespace namespace, EntityType entity, String table, EntityType type,
            String path, String label) throws MetadataException {
        for (Map.Entry<String, String> p : type.properties.entrySet()) {
            // The column name is the label plus the property name with its first letter
            // upper-cased, so "address" under label "From_EmailAddress_" gives
            // From_EmailAddress_Address. Property names must not be empty, since charAt(0) is
            // read.
            String name = label + Character.toUpperCase(p.getKey().charAt(0)) + p.getKey().substring(1);
            EntityType complex = namespace.complexTypes.get(p.getValue());
            // A complex property writes no column of its own. Its type's properties are flattened
            // into this table, with the OData path extended by "/" and the label by "_".
            if (complex != null) {
                addProperties(schemaContext, namespace, entity, table, complex, path + p.getKey() + "/", name + "_");
                continue;
            }
            // The entity type is passed on apart from the current type, so that keys are always
            // looked up on the entity and not on a complex type.
            EntityColumn column = buildColumn(schemaContext, namespace.name, entity, new QueryOptions(path + p.getKey()), table, table, table, name);
            column.dataType = p.getValue();
            // Only top-level properties can be keys: a nested property is never a key, even when
            // its name is in the entity's key list.
            column.key = path.isEmpty() && entity.keys.contains(p.getKey());
            addColumnMetadata(column);
        }
    }

    protected EntityColumn buildColumn(SchemaContext schemaContext, String schemaName, EntityType entityType, QueryOptions queryOptions,
            String catalogName, String tableName, String datasetName, String label) throws MetadataException {
        EntityColumn column = new EntityColumn();
        column.tableName = tableName;
        column.columnName = label;
        column.path = queryOptions.filterName;
        column.extraProperties = queryOptions.extraOptions;
        return column;
    }

    /** Writes the row of the column; other:* attributes and IsReadOnly set before are kept. */
    protected void addColumnMetadata(EntityColumn info) throws MetadataException {
        columnContext.setProperty("ColumnName", info.columnName);
        columnContext.setProperty("TableName", info.tableName);
        columnContext.setProperty("DataTypeName", toDataTypeName(TypeMapper.mapType(info.dataType)));
        columnContext.setProperty("other:datasourcedatatype", info.dataType);
        columnContext.setProperty("other:internalname", info.path);
        columnContext.setProperty("IsKey", "" + info.key);
        columnContext.setProperty("IsPseudoColumn", "false");
        columnContext.setProperty("BaseCatalogName", source.getCatalogName());
        columnContext.setProperty("BaseSchemaName", source.getSchemaName());
        // IsReadOnly is only ever written as "true" here, never as "false".
        if (info.readOnly)
            columnContext.setProperty("IsReadOnly", "true");
        if (info.referenceColumn != null)
            columnContext.setProperty("References", info.referenceColumn);
        // Setting this to "false" makes BaseQueryTranslator.allowsCondition refuse filters on the
        // column.
        if (info.hideFilter)
            columnContext.setProperty("other:supportsfilter", "false");
        columnContext.finishRow();
    }

    protected boolean isUserVisible(EntityColumn info) {
        return true;
    }

    protected String toDataTypeName(DataTypes type) {
        return type.name().toLowerCase();
    }

    /** The entity type of that name, qualified or not; null when there is none. */
    protected EntityType findEntityType(java.util.List<SchemaNamespace> namespaces, String name) {
        // The first match in namespace order wins. A name matches either as a bare type name or as
        // namespace plus "." plus type name.
        for (SchemaNamespace ns : namespaces)
            for (EntityType t : ns.entityTypes.values())
                if (t.name.equals(name) || (ns.name + "." + t.name).equals(name))
                    return t;
        return null;
    }
}
