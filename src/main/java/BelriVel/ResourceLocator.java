/*
 * Loads a script or template named by a destination string and runs it as a nested call. The
 * constructor strips an optional scheme prefix and picks a loader: compiled class, database
 * script, template, jar resource, standard resource, or a plain path. A plain path is tried as
 * context text, a file, a registered compiled class and finally a file parse. apply runs the body
 * in a child context that shares state with the caller. executeWith forwards a row to the caller
 * and may collect it, and apply hands collected rows to the procedure once the body finishes.
 */
package BelriVel;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class ResourceLocator
  implements Executable, OperationApplier
{
  private String path = null;
  private Executable parent = null;
  private ScriptExecutionContext context = null;
  private DataMap inputMap = null;
  private DataMap replyMap = null;
  private DataMap argMap = null;
  private boolean appliedScope = false;
  private String destination = "";
  protected Operation body;
  protected Vector<DataMap> records = new Vector();
  protected DataMap variables = new DataMap();
  

  public ResourceLocator(ScriptExecutionContext context, String destination, String encoding)
    throws ScriptException
  {
    boolean isCompiled = false;
    boolean isTemplate = false;
    boolean isStd = false;
    boolean isJar = false;
    boolean isDatabase = false;
    
    if (destination.startsWith("resource://")) {
      isStd = true;
      this.destination = destination.substring("resource://".length());
    }
    else if (destination.startsWith("jar://")) {
      isJar = true;
      this.destination = destination.substring("jar://".length());
    }
    else if (destination.startsWith("compiled://")) {
      isCompiled = true;
      this.destination = destination.substring("compiled://".length());
    }
    else if (destination.startsWith("database://")) {
      isDatabase = true;
      this.destination = destination.substring("database://".length());
    } else if (destination.startsWith("template://")) {
      isTemplate = true;
      this.destination = destination.substring("template://".length());
    }
    else {
      this.destination = destination;
    }
    

    this.path = ScriptUtils.expandVariables(this.destination, this.variables);
    
    // spreadsheet files are always treated as templates
    if ((!isTemplate) && (this.path != null) && ((this.path.endsWith(".xlsx")) || (this.path.endsWith(".xltx")))) {
      isTemplate = true;
    }
    
    if (isCompiled) {
      this.body = new CompiledSource(this.path, encoding);

    }
    else if (isDatabase) {
      this.body = new ScriptParser(null);
      ((ScriptParser)this.body).parse(null, this.path, ScriptUtils.loadDatabaseScript(context, this.destination), null, null);

    }
    else if (isTemplate) {
      // A stream from the context takes precedence, with the file's parent directory as the
      // template base; otherwise the template loads by path with the encoding.
      InputStream is = context == null ? null : context.getResourceStream(this.path);
      if (is != null) {
        this.body = new TemplateSource(this.path, new File(this.path).getParent());
        ((TemplateSource)this.body).load(is);
      } else {
        this.body = new TemplateSource(this.path, encoding);
        ((TemplateSource)this.body).load();
      }
    }
    else if (isJar) {
      this.body = new ScriptParser(null);
      ((ScriptParser)this.body).wrapWithRoot = false;
      ((ScriptParser)this.body).parse(null, this.path, ScriptUtils.readJarResource(this.path), null, null);
    }
    else if (!isStd) {
      // Plain paths try context-supplied text first, then an existing file, then a compiled class
      // registered under the normalized path's package and simple name, and otherwise a file parse
      // by path.
      String text = context == null ? null : context.getResourceText(this.path);
      if (text != null) {
        String root = new File(this.path).getParent();
        this.body = new ScriptParser(null);
        ((ScriptParser)this.body).parse(root, this.path, text, null, null);
      }
      else if ((this.path.length() > 0) && (new File(this.path).exists())) {
        this.body = (ScriptUtils.isEmpty(encoding) ? 
          new ScriptParser(this.path) : 
          new ScriptParser(this.path, encoding));
        ((ScriptParser)this.body).parseFile();
      }
      else {
        String secondPath = ScriptUtils.normalizePath(this.path);
        if ((context != null) && (context.getRegistry().find(NameUtils.getPackageName(secondPath) + "." + NameUtils.getSimpleName(secondPath), 5) != null))
        {
          this.body = new CompiledSource(secondPath, encoding);
        }
        else {
          this.body = (ScriptUtils.isEmpty(encoding) ? 
            new ScriptParser(this.path) : 
            new ScriptParser(this.path, encoding));
          ((ScriptParser)this.body).parseFile();
        }
      }
    }
    else {
      this.body = new ScriptParser(null);
      ((ScriptParser)this.body).parse(null, this.path, ScriptUtils.readResource(this.path), null, null);
    }
  }
  

  public ResourceLocator(ScriptExecutionContext ec, String destination)
    throws ScriptException
  {
    this(ec, destination, null);
  }
  

  @Override
  public void apply(ScriptExecutionContext ec, boolean hasArgs)
    throws ProviderException
  {
    // Compiled sources are compiled on first use.
    prepareSource(ec);
    
    OutputStream savedOs = null;
    OutputStream savedLog = null;
    
    this.context = ec;
    this.argMap = ec.getArguments();
    this.inputMap = ec.getInput();
    this.replyMap = ec.getReplyMap();
    this.parent = ec.getCaller();
    
    // Pushed before running and popped in the finally block, so the shared source stack stays
    // balanced even when the body throws.
    this.context.shared.sourceStack.push(this.body.getSource());
    
    // With arguments, the caller's output and log streams go to the child and whatever the child
    // ends with is copied back in finally; without them, null streams are passed to createChild.
    if (hasArgs) {
      savedOs = ec.out;
      savedLog = ec.getLogStream();
    }
    ScriptExecutionContext c = this.context.createChild(this, savedOs, savedLog);
    c.shared = this.context.shared;
    
    // The child shares the caller's shared state, and each shared name with a non-null global in
    // the caller is copied into the child's globals.
    for (int i = 0; i < c.shared.sharedNames.size(); i++) {
      String name = (String)this.context.shared.sharedNames.get(i);
      if (this.context.globals.get(name) != null) {
        c.globals.put(name, this.context.globals.get(name));
      }
    }
    
    // The child's _input map receives the variables first and the caller's input after them.
    DataMap representation = c.getMap("_input");
    representation.putAll(this.variables);
    representation.putAll(this.inputMap);
    
    c.initialize();
    c.session = ec.session;
    // records is reset per call, so processRecords sees only rows collected since this call began.
    this.records = new Vector();
    try {
      this.body.visit(c);
      if ((this.records != null) && (this.records.size() > 0))
      {
        this.body.getSource().getProcedure().processRecords(ec, this.records);
      }
      
    }
    finally
    {
      // Undoes the scope change made by executeWith, at most once per apply.
      if (this.appliedScope) {
        this.context.restoreScope();
        this.appliedScope = false;
      }
      this.context.shared.sourceStack.pop();
      
      if (hasArgs) {
        ec.out = c.out;
        ec.setLogStream(c.getLogStream());
      }
    }
  }
  
  /**
   * Relies on apply having set argMap, context, parent and replyMap. Copies the row into the
   * argument map, merges the reply map into the current map when they differ, and calls the parent
   * with the argument map.
   */
  @Override
  public void executeWith(ScriptExecutionContext ec, DataMap row)
    throws ExecuteException
  {
    this.argMap.setName((String)null);
    this.argMap.copyFrom(row, false);
    
    DataMap dm = ec.getCurrentMap();
    DataMap dm1 = ec.getReplyMap();
    
    if (dm != dm1) {
      dm.putAll(dm1);
    }
    
    this.context.setCurrentMap(dm);
    this.appliedScope = true;
    
    this.parent.executeWith(this.context, this.argMap);
    this.argMap.setName((String)null);
    
    if (this.body.getSource() != null) {
      if (this.body.getSource().getProcedure() != null) {
        ProcedureCommand procCmd = this.body.getSource().getProcedure();
        
        // For an unhandled procedure that collects records, the first row is preceded by a copy of
        // the reply map; e.g. three rows give four records: reply, row1, row2, row3.
        if ((!procCmd.isHandled()) && (procCmd.collectsRecords)) {
          if (this.records.size() == 0) {
            DataMap newDm = DataMap.copy(this.replyMap, false);
            this.records.add(newDm);
          }
          
          DataMap newDm = DataMap.copy(row, false);
          this.records.add(newDm);
        }
      }
    }
  }
  
  private void prepareSource(ScriptExecutionContext ec) throws ExecuteException {
    if ((this.body instanceof CompiledSource)) {
      CompiledSource source = (CompiledSource)this.body;
      if (!source.isCompiled()) {
        source.compile(ec);
      }
    }
  }
}
