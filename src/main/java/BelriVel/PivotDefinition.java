package BelriVel;

public class PivotDefinition {
    
    private final Schema schema;
    
    private final ColumnSet keys;
    
    private final ColumnSet values;
    
    private final DataSource[] columns;
    
    private final String name;
    
    public PivotDefinition(Schema schema, ColumnSet keys, ColumnSet values, DataSource[] columns, String name) {
        this.schema = schema;
        this.keys = keys;
        this.values = values;
        this.columns = columns;
        this.name = name;
    }
    
    
    public String getName() {
        return (this.name);
    }
    
    
    public Schema getSchema() {
        return this.schema;
    }
    
    
    public ColumnSet getKeys() {
        return this.keys;
    }
    
    
    public ColumnSet getValues() {
        return this.values;
    }
    
    
    public DataSource[] getColumns() {
        return this.columns;
    }
}
