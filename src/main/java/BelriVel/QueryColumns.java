/*
 * Pairs a native query with its columns; resolvedColumns can be written and is left null by the
 * constructor.
 */
package BelriVel;

public final class QueryColumns
{
  public final NativeQuery query;
  public final ColumnInfo[] columns;
  public ColumnInfo[] resolvedColumns;

  public QueryColumns(NativeQuery query, ColumnInfo[] columns)
  {
    this.query = query;
    this.columns = columns;
  }
}
