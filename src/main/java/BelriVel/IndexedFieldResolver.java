/*
 * Resolves a column by its position in the source field list, pairing it with the value info at
 * the same index; columns not in the list resolve to null.
 */
package BelriVel;

class IndexedFieldResolver extends ColumnResolver {
   private ExprList<ColumnSet> sourceFields;
   private ExprList<ColumnSet> targetFields;
   private ColumnInfo[] sourceValues;
   private ColumnInfo[] targetValues;

   /**
    * The constructor takes target values before source values, the reverse of the field order.
    */
   public IndexedFieldResolver(ExprList<ColumnSet> sourceFields, ExprList<ColumnSet> targetFields, ColumnInfo[] targetValues, ColumnInfo[] sourceValues) {
      this.sourceFields = sourceFields;
      this.targetFields = targetFields;
      this.sourceValues = sourceValues;
      this.targetValues = targetValues;
   }

   @Override
   public ColumnInfo resolve(Query query, ColumnSet column) throws Exception {
      int index = this.sourceFields.indexOf(column);
      if(index > -1) {
         ColumnInfo source = this.sourceValues[index];
         // Without a target array the source info doubles as target; a field's null name or
         // description falls back to the source info's.
         ColumnInfo target = null == this.targetValues?source:this.targetValues[index];
         ColumnSet field = this.sourceFields.get(index);
         String name = null == field.getName()?source.getName():field.getName();
         String description = null == field.getDescription()?source.getDescription():field.getDescription();
         return ColumnInfos.create(index, field.getDataType(), null, name, description, target);
      } else {
         return null;
      }
   }
}
