/*
 * Row handler that buffers every delivered row after casting it to RsbItem and marking it
 * writable; a row of any other type throws ClassCastException. drainRows hands back the buffered
 * list and starts a fresh one, so each row is returned once.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.List;

public class RowCollector implements ParameterizedOperation {

    private List<RecordSet> rows;
    private int count;

    public RowCollector() {
        this.rows = new ArrayList<RecordSet>();
        this.count = 0;
    }

    @Override
    public void processRow(RecordSet rs) throws OperationException {
        RsbItem wrappedRow = (RsbItem) rs;
        wrappedRow.setWritable(true);
        this.rows.add(wrappedRow);
        this.count++;
    }

    public List<RecordSet> drainRows() {
        List<RecordSet> result = this.rows;
        this.rows = new ArrayList<RecordSet>();
        return result;
    }

}
