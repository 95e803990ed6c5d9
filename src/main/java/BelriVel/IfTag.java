/*
 * Implements the script "if" tag. The constructor reads its attributes, visit detaches a child
 * else clause as the alternative branch, and execute runs either the children or that branch. The
 * condition comes either from an "exp" expression or from an attr/item lookup in the context's
 * data maps, tested with the operator. Evaluated expressions are cached by their resolved text in
 * one static cache shared by all instances. After the true branch runs, an action of "break" or
 * "continue" throws to the enclosing loop.
 */
package BelriVel;

import java.util.Enumeration;

public class IfTag implements ChildElementVisitor, Command {

  /**
   * With no operator attribute, the tag tests that the attribute or item exists.
   */
  protected String operator = "notnull";
  protected DynamicString attribute;
  protected DynamicString item;
  protected String action;
  protected DynamicString value;
  protected ElementNode element;
  protected Command elseBranch;
  protected DynamicString expression;

  private String elementName = null; 
  
  /**
   * The expression is evaluated without a context, so its result depends only on the resolved
   * text, and that text is the cache key.
   */
  private static final ResultCache<String,Boolean> evalCache = new ResultCache<String,Boolean>();
 

  static final TagNames tagDescriptor = new TagNames("if", "rsb:if", "api:if", "arc:if");
  
  
  public IfTag() {
  	elementName = tagDescriptor.resolveTagNameByKey("");
  }
    
  public IfTag(ElementNode node) throws ParseException {
    element = node;
    elementName = tagDescriptor.resolveTagName(element);
    elseBranch = null;
    int argsSeen = 0;
    Enumeration oe = element.attributes.elements();
    while (oe.hasMoreElements()) {
      Attribute attr = (Attribute) oe.nextElement();
      String name = attr.getName();
      String val = attr.getValue();
      if (name.equalsIgnoreCase("attr")) {
        attribute = new DynamicString(val, element);
      } else if (name.equalsIgnoreCase("value")) {
        value = new DynamicString(val, element);
      } else if (name.equalsIgnoreCase("action")) {
        action = val;
      } else if (name.equalsIgnoreCase("item")) {
        item = new DynamicString(val, element);
      } else if (name.equalsIgnoreCase("operator")) {
        // The normalized value is later compared with lower-case names such as "equalsignorecase",
        // "lessthan" and "hasvalue".
        operator = StringUtil.normalize(val);
              
      } else if (name.equalsIgnoreCase("exp")) {
        expression = new DynamicString(val, element);

      } else {
        // Any other attribute name rejects the whole tag at parse time.
        throw new ParseException(elementName, 
        		"Unknown attribute "+name+".", element);
      }
      argsSeen++;
    }
    // At least one of attr or exp is required. An item alone is not enough.
    if (attribute == null && expression == null)
      throw new ParseException(elementName, "Attribute 'attr' "+
          "or 'exp' must be specified for "+elementName+".", element);
  }

  /**
   * String operators are checked first. lessthan and greaterthan compare numerically when both
   * sides parse as doubles, and lexically otherwise. For example, "10" greaterthan "9" is true
   * numerically, while "b10" lessthan "b9" is true lexically. Any other operator, including null,
   * notnull and hasvalue, yields false.
   */
  private boolean compare(String val1, String val2) {
    if (operator.equals("equals")) return val1.equals(val2);
    if (operator.equals("equalsignorecase")) return val1.equalsIgnoreCase(val2);
    if (operator.equals("notequals")) return !val1.equals(val2);
    if (operator.equals("notequalsignorecase")) return !val1.equalsIgnoreCase(val2);
    double dval1, dval2;
    try { // possibly numeric
      dval1 = Double.parseDouble(val1);
      dval2 = Double.parseDouble(val2);
      if (operator.equals("lessthan"))
        return (dval1 < dval2);
      if (operator.equals("greaterthan"))
        return (dval1 > dval2);
    } catch (Exception e) { // not numeric value
      if (operator.equals("lessthan"))
        return (val1.compareTo(val2) < 0);
      if (operator.equals("greaterthan"))
        return (val1.compareTo(val2) > 0);
    }
    return false;
  }

  @Override
  public void execute(ScriptExecutionContext context) throws EngineException {
    // enter and push are paired with leave in finally. An engine error is reported through fail
    // and then rethrown.
    context.enter(element.line);
    context.push(this);
    try {
      if (evaluate(context)) {
        // Execute the children
        Enumeration e = element.getChildren().elements();
        while (e.hasMoreElements()) {
          ElementNode node = (ElementNode) e.nextElement();
          Command command = (Command) node.command;
          // Children without a command are skipped.
          if (command != null) {
            command.execute(context);
          }
        }
        if (action != null) {
            // The action only takes effect after the true branch has run. Values other than break
            // and continue are ignored.
            if (action.equalsIgnoreCase("break")) {
                throw new BreakException(element);
            } else if (action.equalsIgnoreCase("continue")) {
                 throw new ContinueException(element);
            }
        }
      } else {
        if (elseBranch != null) {
          elseBranch.execute(context);
        }
      }
    } catch (EngineException error) {
      context.fail(this, error);
      throw error;
    } finally {
        context.leave(this);
    }
  }

  protected boolean evaluate(ScriptExecutionContext context) throws OperationException {
    return evaluateCondition(this, context);
  }
      
  public static boolean evaluateCondition(IfTag tag, ScriptExecutionContext context) throws OperationException {
  	boolean result = false;
    // An expression takes precedence, and attr and item are then ignored. An expression that
    // resolves to empty makes the condition false.
    if (tag.expression != null) {
      String exp = tag.expression.resolve(context);
      if (!StringUtil.isEmpty(exp)) {
        Boolean[] evalResult = new Boolean[] { false }; 
        // On a cache hit, lookup fills evalResult[0]. Parsing and evaluation happen only on a
        // miss.
        if (evalCache.lookup(exp, evalResult))
                result = (evalResult[0]).booleanValue();
        else {
                Expression parsedExp = null;
                try {
                        parsedExp = Expression.parse(exp, 1);
                } catch (ExpressionException error) {
                        throw new ParseException(tag.getElementName(), "Cannot parse expression: " + exp + ". Error: " + StringUtil.describe(error), tag.element);
                }

                if (parsedExp != null) {
                	String val = null;
                        try {
                                val = parsedExp.evaluate(null);
                        } catch (ExpressionException error) {
                                throw new ParseException(tag.getElementName(), "Failed to eval expression: " + exp + ". Error: " + StringUtil.describe(error), tag.element);
                        }

                        try {
                                // Text that toBoolean rejects counts as true when it is non-empty.
                                result = StringUtil.toBoolean(val, false);
                        } catch (ValidationException e) {
                                result = !StringUtil.isEmpty(val);
                        }
                        evalCache.put(exp, result);
                }
        }
      }
    } else {  // use attr or item


      DataMap data = null;
      String attrName = null;

      if(tag.item != null) {
        data = context.getDataMap(tag.item.resolve(context));
      }
      
      if(tag.attribute != null) {
        int i = -1;

        //if the attr contains '.' anywhere it indicates that the text
        //to the left of the '.' is the item name and text to right is the
        // attr name.
        if((i=tag.attribute.resolve(context).indexOf('.')) != -1) {
          // For "orders.total", the map is "orders" and the attribute is "total". This overrides
          // any item attribute.
          data = context.getDataMap(tag.attribute.resolve(context).substring(0, i));
          attrName = tag.attribute.resolve(context).substring(i+1);
        } else {
          attrName = tag.attribute.resolve(context);
          // If no item specified, default to root map
          if(tag.item == null) {
              data = context.getData(); 
          }
        }
      }
      // With no map found: null gives true, hasvalue and notnull give false, and any other
      // operator is an error.
      if(data == null) {
        if (tag.operator.equals("null")) {
          result = true;
        } else if (tag.operator.equals("hasvalue")) {
          result = false;
        } else if (!tag.operator.equals("notnull")) {
          String msg = "";
          if (tag.item != null) {
            msg = "Item " + tag.item.resolve(context);
          } else if (tag.attribute != null) {
            msg = "Attribute " + tag.attribute.resolve(context);
          }
          throw new ParseException(tag.getElementName(), msg +
              " does not exist, only null and notnull operators can be "+
              "evaluated.", tag.element);
        }
      } else if(attrName != null) {
        Object attr = null;
        int attrs = data.countOf(attrName);
        String strVal = null;
        if (tag.value != null) {
          strVal = tag.value.resolve(context);
        }
        // Whenever the attribute exists and a value resolves, compare decides the result whatever
        // the operator. So null, notnull or hasvalue with a value given yield false.
        if (attrs > 0 && strVal != null) {
          result = tag.compare(data.getValue(attrName), strVal);
        } else if (tag.operator.equals("null")) {
          if (attrs == 0) result = true;
        } else  if (tag.operator.equals("notnull")) {
          if (attrs > 0) result = true;
        } else if(tag.operator.equals("hasvalue") ) {
          String attrValue = data.getValue(attrName);
          if (attrValue != null && !attrValue.equals("")) {
            result = true;
          }
        } else {
          // The error says whether the attribute has several values, is missing, or was compared
          // with a value that resolved to null.
          if (attrs > 1) {
            throw new ParseException(tag.getElementName(), "The attribute '" + attrName +
                "' has more than one value. It cannot be compared with a single value.", tag.element);
          } else if (attrs == 0) {
            throw new ParseException(tag.getElementName(), "The attribute '" + attrName +
                "' does not exist.", tag.element);
          } else {
            throw new ParseException(tag.getElementName(), "The value '" + tag.value +
                "' against which the attribute '" + attrName + "' was being compared evaluates to null.", tag.element);
          }
        }
      } else {
        // A map with no attribute name, given by item only, supports just notnull (true) and null
        // (false).
        if(tag.operator.equals("notnull")) {
          result = true;

        } else if(!tag.operator.equals("null")) {
          throw new ParseException(tag.getElementName(), "Only null and notnull operators can be "+
             "evaluated on items, attribute must be specifed for other operators.", tag.element);
        }
      }
    }
    return result;
  }

  /**
  * Registers an else clause child node as the alternative branch.
  * @param node The childnode
  */
  @Override
  public void visit(ElementNode node) {
    // The else clause is removed from the children so that execute does not run it as an ordinary
    // child.
    if (node.command instanceof ElseClause) {
      element.removeChild(node);
      elseBranch = (ElseClause) node.command;
    }
  }

  public String getElementName() {
        return elementName;
  }
}
