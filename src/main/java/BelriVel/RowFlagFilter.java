/*
 * Counts the flagged rows once per record source. processRow then clears the flag on every flagged
 * row when that count exceeds one, so a RowSet keeps a flag only when exactly one row carried it.
 * Sources that are not a RowSet count zero, and their flags are left unchanged.
 */
package BelriVel;

// Clears the row flag when more than one row of a record source carries it
class RowFlagFilter extends RowProcessor {
    private int flaggedCount;

    public RowFlagFilter(ExecutionContext parent,
                         boolean addNewFields,
                         boolean addFieldNamesForValuelessRow) {
        super(parent, addNewFields, addFieldNamesForValuelessRow);
    }

    @Override
    protected boolean beginRecordSource(RecordSource nextRecordset) throws Exception {
        flaggedCount = 0;
        if (nextRecordset instanceof RowSet) {
            for (DataRow row : ((RowSet) nextRecordset).getRows()) {
                if (row.flagged)
                    flaggedCount++;
            }
        }
        return super.beginRecordSource(nextRecordset);
    }

    @Override
    protected DataRow processRow(DataRow row) throws Exception {
        if (row.flagged && flaggedCount > 1) {
            row.flagged = false;
        }
        return super.processRow(row);
    }
}
