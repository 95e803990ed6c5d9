/*
 * Value holder for a parsed pivot clause. Every field is final and set once by the constructor,
 * and each getter returns the stored reference, so the IN-values array is the caller's own array.
 */
package BelriVel;

/** A PIVOT or UNPIVOT clause: its kind, aggregate, pivot column, IN values and the name of its source table. */
public class PivotDefinition {
    
    private final PivotKind type;
    
    private final ColumnSet aggregate;
    
    private final ColumnSet pivotColumn;
    
    /**
     * No argument is checked, so any of these may be null.
     */
    private final DataSource[] inValues;
    
    private final String name;
    
    public PivotDefinition(PivotKind type, ColumnSet aggregate, ColumnSet pivotColumn, DataSource[] inValues, String name) {
        this.type = type;
        this.aggregate = aggregate;
        this.pivotColumn = pivotColumn;
        this.inValues = inValues;
        this.name = name;
    }
    
    
    public String getName() {
        return this.name;
    }
    
    
    public PivotKind getType() {
        return this.type;
    }
    
    
    public ColumnSet getAggregate() {
        return this.aggregate;
    }
    
    
    public ColumnSet getPivotColumn() {
        return this.pivotColumn;
    }
    
    
    public DataSource[] getInValues() {
        return this.inValues;
    }
}
