package BelriVel;

/** Takes the record sources of a replication and their rows one by one; the base takes each as it is. */
public class RowProcessor {

    public RowProcessor(ExecutionContext parent, boolean addNewFields, boolean addFieldNamesForValuelessRow) {
    }

    /** Starts the next record source; false skips it. */
    protected boolean beginRecordSource(RecordSource nextRecordset) throws Exception {
        return true;
    }

    protected DataRow processRow(DataRow row) throws Exception {
        return row;
    }
}
