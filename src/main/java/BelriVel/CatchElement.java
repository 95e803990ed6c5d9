package BelriVel;

import java.util.Enumeration;

/**
 * A catch command. The exception received is checked against the code
 * expression. If the code matches, the statements specified within the
 * catch element body are executed.
 */
public class CatchElement implements Command {

  static final TagNames DEFINITION = new TagNames("catch", "rsb:catch", "api:catch", "arc:catch");

  private String name = null;
  private ElementNode element;
  private DynamicString codeExpression;
  private boolean caught = false;
  private String errorCode;
  private DataMap errorRecord;
  private String errorVariableName = null;
  private ExchangeException exception;

  public CatchElement(ElementNode element) throws ParseException {
    this.element = element;
    this.name = DEFINITION.resolveTagName(element);
    this.caught = false;

    CommandFactory.createCommand(element.getParent());

    // A catch is only allowed inside one of the supported parent elements
    if (!CallElement.KEYWORDS.matches(element.getParent().getLocalName()) && 
      !ScopeElement.DEFINITION.matches(element.getParent().getLocalName()) && 
      !RenderCommand.RENDER_NAME.matches(element.getParent().getLocalName()) && 
      !ContainerElement.DEFINITION.matches(element.getParent().getLocalName()))

      throw new ParseException(getName(), getName()
          + " is not allowed as a child of " + element.getParent().getTagName() + ".", element);

    int attributes = 0;

    // Defaults
    this.codeExpression = new DynamicString("*", element);

    Enumeration e = element.attributes.elements();
    while (e.hasMoreElements()) {
      Attribute attribute = (Attribute) e.nextElement();
      String name = attribute.getName();
      String value = attribute.getValue();

      if (name.equals("code")) {
        this.codeExpression = new DynamicString(value, element);
        ++attributes;
      } else {
        throw new ParseException(getName(), "Unknown attribute " + name + ".", element);
      }
    }

  }

  public boolean isCaught() {
    return this.caught;
  }

  @Override
  public void execute(ScriptExecutionContext context) throws EngineException {
    // Scope and command are opened before the try so that endCommand in the finally always closes
    // them, even on the early return.
    context.enterScope(this.element.line);
    context.beginCommand(this);

    try {
      // With no exception set, the body is skipped and caught keeps the false that setException
      // gave it.
      if (this.exception == null)
        return;

      this.caught = handleException(this, this.exception, context);

      if (this.caught) {
        try {
          Enumeration it = this.element.getChildren().elements();
          while (it.hasMoreElements()) {
            ElementNode node = (ElementNode) it.nextElement();
            Command command = (Command) node.command;
            if (command != null)
              command.execute(context);
          }
        } finally {
          // Reached only when handleException returned true, so each pushRecord is paired with
          // exactly one popRecord.
          endCatch(this, context);
        }
      }
    } catch (EngineException e) {
      // Engine errors are reported against this command and then rethrown to the caller.
      context.reportError(this, e);
      throw e;
    } finally {
      context.endCommand(this);
    }
  }

  public static boolean handleException(CatchElement catchElement,
      ExchangeException exception, ScriptExecutionContext context) throws ExchangeException {

    if (exception == null)
      return false;

    // Evaluate code expression
    if (catchElement.codeExpression.isDynamic() || catchElement.errorCode == null) {
      // A static code expression is evaluated once and cached in errorCode; a dynamic one is
      // evaluated on every match.
      catchElement.errorCode = catchElement.codeExpression.evaluate(context);
    }

    /*
     * Check if the expression matches the exception code.
     */
    boolean caught = ScriptUtils.codeMatches(exception.getCode(),
        catchElement.errorCode);

    if (caught) {
      // Obtain description either from the exception or its stack trace
      String description = exception.getMessage();
      // A null message falls back to the stack trace, so _description and _message are never null
      // here.
      if (description == null) {
        description = ScriptUtils.stackTraceOf(exception);
      }

      // Obtain full stack trace
      String stackTrace = ScriptUtils.stackTraceOf(exception);
      // Each nested cause adds a line separator, an "InnerException: " header with its message,
      // and its own trace.
      Throwable innerException = exception;
      while (innerException.getCause() != null) {
        innerException = innerException.getCause();
        stackTrace += System.getProperty("line.separator");
        stackTrace += "InnerException: "
          + innerException.getMessage()
          + System.getProperty("line.separator");
        stackTrace += ScriptUtils.stackTraceOf(innerException);
      }

      // Store current map
      DataMap local = context.getCurrentData();

      // If not set, a new temp map is created
      if (catchElement.errorRecord == null
          || catchElement.errorVariableName == null) {
        // The error record is created once per catch element and reused by later catches under the
        // same generated name.
        catchElement.errorVariableName = context.newName("_error");
        catchElement.errorRecord = context
          .getOrCreateMap(catchElement.errorVariableName);
      }

      // Add description under both keys
      catchElement.errorRecord.put("_description", description);
      catchElement.errorRecord.put("_message", description);

      // Add full exception data
      catchElement.errorRecord.put("_code", exception.getCode());
      catchElement.errorRecord.put("_details", exception.getFullMessage());

      // Add raw stack trace
      catchElement.errorRecord.put("_stacktrace", stackTrace);

      // Combine the error record with the current map
      catchElement.errorRecord.merge(local);

      // Push error record
      context.pushRecord(catchElement.errorRecord);
    }

    return caught;
  }

  /**
   * Requires the error record created by a caught handleException; calling this first fails on a
   * null errorRecord.
   */
  public static void endCatch(CatchElement catchElement, ScriptExecutionContext context)
      throws ExchangeException {
    // Pop and reset the error record
    context.popRecord();
    catchElement.errorRecord.setName((String) null);
    catchElement.errorRecord.finish();
  }

  /**
   * Resets caught so that the result of a previous exception does not carry over.
   */
  public void setException(ExchangeException e) {
    this.caught = false;
    this.exception = e;
  }

  public String getName() {
    return name;
  }

}
