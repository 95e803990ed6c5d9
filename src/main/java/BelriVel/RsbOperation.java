/*
 * Wraps an operation, given by name or by instance, and runs it against a script context. apply
 * loads the operation by its parsed name when none was given, reparses the source plus suffix into
 * fresh variables, then calls invoke. invoke builds its OperationInfo once, then either prepares
 * it in info mode or merges context data, resolves dynamic fields and runs the operation with
 * wrapped input and output items. Errors are rewrapped as OperationException with a code derived
 * from parsedText, unless they are already parse, read-only or coded errors. As an output handler,
 * execute forwards to the delegate captured during invoke.
 */
package BelriVel;

import java.util.Vector;

public class RsbOperation implements OutputHandler, OperationApplier {

  private CommandInterface operation;
  private DataMap variables = new DataMap();
  private String parsedText;
  private String source = "";
  private String name;
  private String suffix = "";
  private OperationInfo context = null;
  private OutputHandler delegate = null;

  public RsbOperation(String operationName) throws OperationException {
    source = operationName;
    parsedText = ScriptUtils.parseText(operationName, variables); 
    name = parsedText;
  }

  public RsbOperation(CommandInterface operation) throws OperationException {
    this.operation = operation;
    parsedText = ScriptUtils.parseText(operation);
    name="RSBOperation";
  }

  @Override
  public void apply(ScriptExecutionContext context, boolean useDynamicNames) throws OperationException {
    variables = new DataMap();
    if (operation==null) {
      operation = context.loadOperation(parsedText);
    }
    if (source.length()>0) {
      ScriptUtils.parseText(source + suffix, variables);
    }
    invoke(operation, context);
  }

  private void runOperation(CommandInterface command, OperationContext data) throws CodedException {
    // A command registered with RsbEngine is not executed. Instead, the input item is stored at
    // its index and each recorded set is copied to the output, advancing once per set.
    int index = RsbEngine.indexOfCommand(command);
    if(index != -1) {
      RsbEngine.setRecordSet(new RsbItem(((RsbItem)data.getInput()).getItem().select("*",true)), index);
      RecordSet recordSets[] = RsbEngine.getRecordSets(index);
      for( int i = 0; i < recordSets.length; i++) {
        data.getOutput().add(recordSets[i]);
        data.advance();
      }
    } else {
      InterruptCallback handler = null;
      // When an interrupt callback is present, it brackets the run with enter and exit, even if
      // execution throws.
      if (command instanceof Interruptible && data.getVariable("interruptcallback") != null) {
        handler = (InterruptCallback) data.getVariable("interruptcallback");
        handler.enter((Interruptible) command);
      }
      try {
        command.execute(data);
      } finally {
        if (handler != null) {
          handler.exit((Interruptible) command);
        }
      }
    }
  }
  public void invoke(CommandInterface operation, ScriptExecutionContext context) throws OperationException {
    // The OperationInfo is built on the first call and reused on later calls of this instance.
    if (this.context == null) {
      this.context = new OperationInfo(null, name);
      String alias = operation.getAlias();
      if (alias != null) {
        this.context.addNames(new String[]{alias});
      }
    }
    if (context.settings.mode!=null && context.settings.mode.equals("info")) {
      this.context.prepare(context);
    } else {
      variables.merge(context.getData());
      // Resolve the dynamic fields
      DataMap vars = this.context.resolve(variables, context);
      // For non-dynamic operations, the plain variables are merged over the resolved values.
      if (!this.context.dynamic) {
        vars.merge(variables);
      }
      RsbItem ri = new RsbItem(vars);
      DataMap savedResults = context.getResults();
      RsbItem or = new RsbItem(savedResults);
      RsbItem nr = new RsbItem(context.getScope());
      DataMap data = context.getScope(); 
      String namespace = this.context.getName();
      delegate = context.getDelegate();
      if (ScriptUtils.isBlank (namespace) == false) {
        or.setPrefix(namespace);
      }
      try {
        // _path is taken from the top of the context's path stack for this run, and cleared in
        // finally.
        data.put ("_path", (String) context.paths.peek());
        runOperation(operation, new OperationContext(context, ri, or, nr, this));
      } catch (Exception error) {
        if (error instanceof ParseException)
          throw (ParseException)error;
        if (error instanceof ReadOnlyItemException)
          throw (ReadOnlyItemException)error;
        if (error instanceof OperationException) {
          if (((OperationException) error).getCode()!=null && ((OperationException) error).getCode().length()!=0)
            throw (OperationException)error;
          else
            throw new OperationException(ScriptUtils.errorCode(parsedText), ((OperationException)error).getMessage(), error);
        } else {
          throw new OperationException(ScriptUtils.errorCode(parsedText), error.getMessage(), error);
        }
      } finally {
        data.putStack("_path", (Vector)null);
      }
    }
  }

  @Override
  public void execute(ScriptExecutionContext context, DataMap requestData) throws OperationException{
    // delegate is null until invoke takes the non-info path, so nothing happens before then. The
    // scope is merged into the parent first when they differ.
    if(delegate != null) {
      DataMap parent = context.getParent();
      DataMap data = context.getScope();
      if(parent != data) {
        parent.merge(data);
      }
      delegate.execute(context, requestData);
    }
  }
}
