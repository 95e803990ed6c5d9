package BelriVel;

/** The RecordItem of the script engine: a RecordSet view over a DataMap, handed to operations. */
public class RsbItem extends RecordItem {
    public RsbItem(DataMap d) {
        super(d);
    }

    public RsbItem(DataMap d, boolean w) {
        super(d, w);
    }

    @Override
    public void put(String name, String value) throws EngineException {
        setValue(name, value);
    }

    /** A map of the row's internal column names to those of its table, for the operation to fill. */
    public java.util.HashMap getColumnInfo() {
        return new java.util.HashMap();
    }
}
