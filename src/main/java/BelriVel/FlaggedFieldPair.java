/*
 * Holds two columns and an int bit mask; hasFlag tests whether flags & flag is greater than zero.
 */
package BelriVel;

class FlaggedFieldPair {

   public ColumnInfo first;
   public ColumnInfo second;
   public int flags;

   public FlaggedFieldPair(ColumnInfo first, ColumnInfo second, int flags) {
      this.first = first;
      this.second = second;
      this.flags = flags;
   }

   public boolean hasFlag(int flag) {
      return ((flags & flag) > 0);
   }
}
