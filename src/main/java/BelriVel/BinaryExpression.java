/*
 * Represents an arithmetic or string operation over two operand expressions and computes its
 * value. getValue evaluates both operands only when each is present and evaluable, then passes
 * their values to the static evaluate. That method returns a SQL null when either side is null or
 * of NULL type. Concatenation, and PLUS between two strings, join the text forms. Every other
 * operator parses both sides as doubles and returns a DOUBLE-typed node.
 */
package BelriVel;

import java.sql.Types;

public final class BinaryExpression extends DataSource {
   private final ArithmeticOperator operator;
   private final Expression leftOperand;
   private final Expression rightOperand;

   public BinaryExpression(ArithmeticOperator operator, Expression leftOperand, Expression rightOperand) {
      this.operator = operator;
      this.leftOperand = leftOperand;
      this.rightOperand = rightOperand;
   }

   public ArithmeticOperator getOperator() {
      return this.operator;
   }

   public String getSymbol() {
      // Maps each operator to its SQL text; any operator not listed here yields null.
      return ArithmeticOperator.PLUS == this.operator?"+":(
            ArithmeticOperator.MINUS == this.operator?"-":(
                  ArithmeticOperator.MULTIPLY == this.operator?"*":(
                        ArithmeticOperator.DIVIDE == this.operator?"/":(
                              ArithmeticOperator.MODULUS == this.operator?"%":(
                                    ArithmeticOperator.CONCAT == this.operator?"||":(
                                          ArithmeticOperator.BitwiseAND == this.operator?"&":null
                                    )
                              )
                        )
                  )
            )
      );
   }

   @Override
   public boolean isEvaluable() {
      return this.leftOperand != null && this.rightOperand != null?this.leftOperand.isEvaluable() && this.rightOperand.isEvaluable():false;
   }

   public static ExprNode evaluate(ArithmeticOperator operator, ExprNode left, ExprNode right) {
      if(left != null && DataType.NULL != left.getType()) {
         if(right != null && DataType.NULL != right.getType()) {
            // Both values are turned to text first, since concatenation uses the text directly and
            // the numeric branch parses it.
            String leftText = left.asString(null);
            String rightText = right.asString(null);
            if(ArithmeticOperator.CONCAT == operator) {
               return new ExprNode(DataType.STRING, leftText + rightText);
            } else if(ArithmeticOperator.PLUS == operator && left.getType() == DataType.STRING && right.getType() == DataType.STRING) {
               return new ExprNode(DataType.STRING, leftText + rightText);
            } else {
               double leftValue = 0.0D;

               try {
                  leftValue = OsUtils.toDouble(leftText, 0.0D);
               } catch (Exception e) {
               }

               double rightValue = 0.0D;

               try {
                  rightValue = OsUtils.toDouble(rightText, 0.0D);
               } catch (Exception e) {
               }

               double result = 0.0D;
               if(ArithmeticOperator.PLUS == operator) {
                  result = leftValue + rightValue;
               } else if(ArithmeticOperator.MINUS == operator) {
                  result = leftValue - rightValue;
               } else if(ArithmeticOperator.MODULUS == operator) {
                  // Java's floating remainder keeps the sign of the left side: -7 % 3 gives -1.0,
                  // and a zero right side gives NaN rather than an error.
                  result = leftValue % rightValue;
               } else if(ArithmeticOperator.MULTIPLY == operator) {
                  result = leftValue * rightValue;
               } else if(ArithmeticOperator.DIVIDE == operator) {
                  // Only division checks for a zero divisor before computing.
                  if(rightValue == 0.0D) {
                     throw new RuntimeException(SqlMessages.translate("Divide by zero."));
                  }

                  result = leftValue / rightValue;
               } else if(ArithmeticOperator.BitwiseAND == operator) {
                  // Both sides are truncated to long before the AND, so 6.9 & 3.2 becomes 6 & 3,
                  // which is 2.0.
                  result = (long) leftValue & (long) rightValue;
               }

               // An operator not matched above leaves result at 0.0; the node is typed with
               // java.sql.Types.DOUBLE.
               return new ExprNode(Types.DOUBLE, Double.valueOf(result), null);
            }
         } else {
            return ExprNode.nullValue();
         }
      } else {
         return ExprNode.nullValue();
      }
   }

   @Override
   public ExprNode getValue() {
      // An unevaluable expression, including one with a missing operand, gives a SQL null without
      // reading either side.
      return this.isEvaluable()?evaluate(this.operator, this.leftOperand.getValue(), this.rightOperand.getValue()):ExprNode.nullValue();
   }

   public Expression getLeft() {
      return this.leftOperand;
   }

   public Expression getRight() {
      return this.rightOperand;
   }

   @Override
   public Object clone() {
      // The copy shares the same operand objects rather than cloning them.
      return new BinaryExpression(this.operator, this.leftOperand, this.rightOperand);
   }

   @Override
   protected void setParent(Expression parent) {
   }
}
