package BelriVel;

/**
 * Represents a comparison criterion between two endpoints. If either endpoint is null or
 * invalid, the criterion is considered invalid as well.
 * @see DataSource
 */
public final class ComparisonCriterion extends ColumnSet {
  
  private final DataSource left;
  private final DataSource right;
  private final boolean negated;

  /**
   * Constructor with table alias
   */
  public ComparisonCriterion(String table, String alias, DataSource left, DataSource right, boolean negated) {
    // The third argument is true only when an alias is given.
    super(table, alias, alias != null);
    this.left = left;
    this.right = right;
    this.negated = negated;
  }
  
  /**
   * Constructor without table alias
   */
  public ComparisonCriterion(String table, DataSource left, DataSource right, boolean negated) {
    // The table name doubles as the alias, so the aliased flag is true unless table is null.
    this(table, table, left, right, negated);
  }

  /**
   * @return left side of the comparison operation
   */
  public DataSource getLeft() {
    return left;
  }

  /**
   * @return right side of the comparison operation
   */
  public DataSource getRight() {
    return right;
  }

  /**
   * @return true if the comparison operation should be negated
   */
  public boolean isNegated() {
    return negated;
  }

  @Override
  public DataSource toDataSource() {
    return this;
  }

  /**
   * @return true if both endpoints are valid.
   */
  @Override
  public boolean isValid() {
    if (left == null || right == null)
      return false;
    return left.isValid() && right.isValid();
  }

  /**
   * Calculates comparison between evaluated endpoints considering negation and null values.
   * @return a node whose type is either 'true' or 'false'
   */
  @Override
  public ExprNode toExprNode() {
    // An invalid criterion gives a null node rather than false.
    if (!isValid())
      return ExprNode.nullNode();
    ExprNode _left = left.toExprNode();
    ExprNode _right = right.toExprNode();
    boolean leftNull = _left == null || DataType.NULL == _left.getType(); 
    boolean rightNull = _right == null || DataType.NULL == _right.getType();
    // True means the endpoints differ: both null gives false, exactly one null gives true, and
    // otherwise the result is the negation of equals. With left null and right 5, the result is
    // true, or false when negated.
    boolean result = leftNull && rightNull ? false : leftNull ^ rightNull ? true : !_left
        .equals(_right);
    if (negated)
      result = !result;
    return result ? ExprNode.trueNode() : ExprNode.falseNode();
  }

  @Override
  public Object clone() {
    // The copy shares the same endpoint objects; copyFrom brings over the remaining column set
    // state.
    ComparisonCriterion copy = new ComparisonCriterion(getName(), getAlias(), left, right, negated);
    copy.copyFrom(this);
    return copy;
  }

  @Override
  public boolean matchesName(String name) {
    // The match ignores case, and a null name never matches.
    return name == null ? false : name.equalsIgnoreCase(getName());
  }

}
