/*
 * Column expression for "*", optionally qualified by a table. It matches only the exact name "*",
 * and null or empty names never match.
 */
package BelriVel;

public final class WildcardExpression extends ColumnExpression implements ColumnSelector {
   public WildcardExpression() {
      super("*");
   }

   public WildcardExpression(TableReference table) {
      super(table, "*");
   }

   @Override
   public boolean matches(String name) {
      return !OsUtils.isNullOrEmpty(name) ? name.equals("*") : false;
   }

   @Override
   public boolean isLiteral() {
      return false;
   }

   @Override
   public ExpressionType getType() {
      return ExpressionType.defaultType();
   }

   @Override
   public Object clone() {
      // The copy starts with the same table reference, then copyFrom carries over the remaining
      // state.
      WildcardExpression copy = new WildcardExpression(this.table);
      copy.copyFrom(this);
      return copy;
   }
}
