package BelriVel;
public class ScriptContext implements SchemeRegistry {
  public String basePath, scriptName, connectionString, directory; public int lineNumber, columnNumber, lineOffset, columnOffset; public ElementNode currentNode;
  public ScriptContext(ParseHandler h, Operation op){}
  public void addScheme(String p){} public void parse(String s) throws ParseException {} public void closeTo(String s) throws ExceptionUtils {}
  public void setDebugMode(boolean b){} public void setStrict(boolean b){} }
