package BelriVel;

/** A row of a RowSet; flagged marks it. */
public class DataRow {
    public boolean flagged;
}
