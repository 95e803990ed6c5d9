/*
 * Rewrites two-argument ADDDATE, DATE_ADD, SUBDATE and DATE_SUB calls into a three-argument
 * DATEADD(unit, amount, date) call. accepts checks the function's name, argument count and
 * second-argument kind, and convert relies on that check having passed, because it casts without
 * checking. A plain literal amount is treated as days, while an interval expression supplies its
 * own unit. The subtraction forms negate the amount.
 */
package BelriVel;

final class DateAddFunctionConverter
  implements FunctionConverter
{
  private static final String[] ADD_NAMES = { "ADDDATE", "DATE_ADD" };
  private static final String[] SUB_NAMES = { "SUBDATE", "DATE_SUB" };
  
  private static final LiteralNode YEAR_UNIT = new LiteralNode(new ExprNode(DataType.STRING, "YEAR"));
  private static final LiteralNode QUARTER_UNIT = new LiteralNode(new ExprNode(DataType.STRING, "QUARTER"));
  private static final LiteralNode MONTH_UNIT = new LiteralNode(new ExprNode(DataType.STRING, "MONTH"));
  private static final LiteralNode WEEK_UNIT = new LiteralNode(new ExprNode(DataType.STRING, "WEEK"));
  private static final LiteralNode DAY_UNIT = new LiteralNode(new ExprNode(DataType.STRING, "DAY"));
  private static final LiteralNode HOUR_UNIT = new LiteralNode(new ExprNode(DataType.STRING, "HOUR"));
  private static final LiteralNode MINUTE_UNIT = new LiteralNode(new ExprNode(DataType.STRING, "MINUTE"));
  private static final LiteralNode SECOND_UNIT = new LiteralNode(new ExprNode(DataType.STRING, "SECOND"));
  
  /**
   * Multiplier used to negate interval amounts for the subtraction forms.
   */
  private static final LiteralNode MINUS_ONE = new LiteralNode(new ExprNode(DataType.NUMBER, "-1"));
  
  @Override
  public DataSource convert(ColumnSet colSet) throws Exception {
    NamedFunction f = (NamedFunction)colSet;
    
    ExprList args = new ExprList();
    
    // Subtraction is detected by name, and every other accepted name is treated as addition.
    boolean isSubOperation = OsUtils.indexOf(SUB_NAMES, colSet.getName()) != -1;
    
    // Literal amount, always a day count: for DATE_SUB(d, 5) the 5 is read with toInt(0) and
    // emitted as -5, giving DATEADD('DAY', -5, d), while an addition form passes its literal
    // through unchanged.
    if ((f.getArguments().get(1) instanceof LiteralNode))
    {
      args.add(DAY_UNIT);
      String dateAddValue; int days; if (isSubOperation) {
        days = 0 - ((DataSource)f.getArguments().get(1)).getValue().toInt(0);
        dateAddValue = days + "";
        args.add(new LiteralNode(new ExprNode(DataType.NUMBER, dateAddValue)));
      }
      else {
        args.add(f.getArguments().get(1));
      }
      
      args.add(f.getArguments().get(0));
    }
    else
    {
      // Interval amount: the unit comes from the expression's first clause and is mapped to the
      // matching string literal, and the amount comes from its operand.
      CompoundExpression binExpr = (CompoundExpression)f.getArguments().get(1);
      ClauseBundle unit = binExpr.getFirst();
      
      if (unit.getUnit() == IntervalUnit.YEAR) {
        args.add(YEAR_UNIT);
      } else if (unit.getUnit() == IntervalUnit.QUARTER) {
        args.add(QUARTER_UNIT);
      } else if (unit.getUnit() == IntervalUnit.MONTH) {
        args.add(MONTH_UNIT);
      } else if (unit.getUnit() == IntervalUnit.WEEK) {
        args.add(WEEK_UNIT);
      } else if (unit.getUnit() == IntervalUnit.DAY) {
        args.add(DAY_UNIT);
      } else if (unit.getUnit() == IntervalUnit.HOUR) {
        args.add(HOUR_UNIT);
      } else if (unit.getUnit() == IntervalUnit.MINUTE) {
        args.add(MINUTE_UNIT);
      } else if (unit.getUnit() == IntervalUnit.SECOND) {
        args.add(SECOND_UNIT);
      }
      
      // For subtraction the operand is wrapped as -1 * operand rather than folded, since it need
      // not be a literal; e.g. DATE_SUB(d, INTERVAL n MONTH) becomes DATEADD('MONTH', -1 * n, d).
      if (isSubOperation) {
        args.add(new BinaryExpression(ArithmeticOperator.MULTIPLY, MINUS_ONE, binExpr.getOperand()));
      } else {
        args.add(binExpr.getOperand());
      }
      
      args.add(f.getArguments().get(0));
    }
    
    // A qualifier on the original call is carried over to the DATEADD call.
    if (colSet.hasQualifier())
    {
      return new NamedFunction("DATEADD", f.getQualifier(), args);
    }
    

    return new NamedFunction("DATEADD", args);
  }
  
  @Override
  public boolean accepts(ColumnSet colset)
  {
    if (!(colset instanceof NamedFunction))
      return false;
    NamedFunction f = (NamedFunction)colset;
    

    // True only for a NamedFunction named in either list with exactly two arguments, where the
    // second is a literal or a compound expression, the two shapes convert handles.
    return (((-1 != OsUtils.indexOf(ADD_NAMES, colset.getName())) || (-1 != OsUtils.indexOf(SUB_NAMES, colset.getName()))) && (2 == f.getArguments().size()) && 
    

      (((f.getArguments().get(1) instanceof LiteralNode)) || ((f.getArguments().get(1) instanceof CompoundExpression))));
  }
}
