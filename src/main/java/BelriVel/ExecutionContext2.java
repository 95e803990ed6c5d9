package BelriVel;
import java.io.*;
import java.util.*;
public class ExecutionContext2 {
  public static class Settings { public String parameters, proxyServer, proxyPort, proxyUser, proxyPassword, proxySsl, proxyAuthScheme, proxyAuto, connectionString, serialNumber, httpMethod, mode; public String[] sslEnabledProtocols; public boolean selectAll; public Vector resourceNames = new Vector(); }
  public static class Engine { public Stack callStack = new Stack(); public Vector poolIds = new Vector(); }
  public static class Shared { public Stack sourceStack = new Stack(); public Vector sharedNames = new Vector(); }
  public static class Config { public boolean cloneItems; }
  public static class Registry { public Object find(String name, int kind){return null;} }
  public Settings settings = new Settings(); public Engine engine = new Engine(); public Shared shared = new Shared(); public Config config = new Config();
  public Hashtable items = new Hashtable(), globals = new Hashtable(), resources = new Hashtable(), connectionConfigs = new Hashtable();
  public Stack scriptStack = new Stack(), paths = new Stack();
  public OutputStream out; public DataMap session; public Object accessControl, owner, target; public DataMap arguments;
  public ExecutionContext2(ExchangeConnection2 engine, RequestInput request, OutputStream in, OutputStream out, ServiceResolver resolver, int flags){}
  // tracing
  public void setLine(int l){} public void setCurrentLine(int l){} public void setLocation(int l){} public void enterScope(int l){} public void enter(int l){}
  public void enter(Command c){} public void push(Command c){} public void beginCommand(Command c){}
  public void leave(Command c){} public void exit(Command c){} public void pop(Command c){} public void endCommand(Command c){}
  public void fail(Command c, Exception e){} public void handleError(Command c, Exception e){} public void onError(Command c, Exception e){} public void reportError(Command c, Exception e){}
  // items
  public DataMap getItem(String n){return null;} public DataMap findItem(String n){return null;} public DataMap getDataMap(String n){return null;} public DataMap getDataMap(){return null;}
  public DataMap createItem(String n){return null;} public DataMap getMap(String n){return null;} public DataMap getOrCreateMap(String n){return null;}
  public DataMap getCurrentItem(){return null;} public DataMap getContextItem(){return null;} public DataMap getCurrentData(){return null;} public DataMap getData(){return null;} public DataMap getDefaultItem(){return null;}
  public String newName(String p){return null;} public void pushRecord(DataMap m){} public void popRecord(){}
  public void pushItem(DataMap row) throws EngineException {} public void pushMeta(DataMap m){} public void popMeta(){}
  public DataMap getSession(){return null;}
  // call frame
  public DataMap getInput(){return null;} public DataMap getArguments(){return null;} public DataMap getResults(){return null;} public DataMap getScope(){return null;} public DataMap getReplyMap(){return null;}
  public DataMap getParent(){return null;} public DataMap getCurrentMap(){return null;} public void setCurrentMap(DataMap m){} public void restoreScope(){}
  public OutputHandler getDelegate(){return null;} public Executable getCaller(){return null;}
  public CommandInterface loadOperation(String name) throws OperationException {return null;}
  public void call(String name, DataMap in, DataMap out, DataMap scope, ResultListener l) throws ProviderException {}
  public void invoke(CommandInterface op, DataMap in, DataMap out, DataMap scope, ResultListener l) throws ProviderException {}
  public void materialize(DataMap in){} public void dematerialize(){}
  public ExecutionContext2 createChild(Object caller, OutputStream log, OutputStream out){return null;}
  public ExecutionContext2 copy(ResultListener l, Object target, DataMap arguments, DataMap input){return null;}
  public void initialize(){}
  public boolean hasFlag(int f){return false;}
  public void setConfig(String root){} public void visit(InfoScript info){} public void finish(InfoScript info) throws EngineException {}
  // streams/resources
  public OutputStream getOutputStream(){return out;} public void setOutputStream(OutputStream o){} public OutputStream getLogStream(){return null;} public void setLogStream(OutputStream o){}
  public void addInputStream(String n, InputStream s){} public void addOutputStream(String n, OutputStream s){} public void finishInputs(){}
  public InputStream openResource(String p){return null;} public InputStream getResourceStream(String p){return null;} public String getResourceText(String p){return null;}
  public void setResource(String n, Object v){} public Registry getRegistry(){return null;}
}
