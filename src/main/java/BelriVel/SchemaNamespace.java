package BelriVel;

import java.util.LinkedHashMap;

/** A schema of a CSDL document: its entity and complex types by qualified name (namespace.Name). */
public class SchemaNamespace {
    public String name;
    public LinkedHashMap<String, EntityType> entityTypes = new LinkedHashMap<String, EntityType>();
    public LinkedHashMap<String, EntityType> complexTypes = new LinkedHashMap<String, EntityType>();
}
