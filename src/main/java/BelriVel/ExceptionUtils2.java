package BelriVel;
import java.util.Vector; import java.io.InputStream;
public class ExceptionUtils2 {
 public static String parseText(String s, DataMap vars) throws OperationException {return null;} public static String parseText(CommandInterface c){return null;}
 public static String errorCode(String op){return null;} public static boolean isBlank(String s){return false;} public static boolean isEmpty(String s){return false;} public static String toText(String s){return null;}
 public static boolean codeMatches(String code, String pattern){return false;} public static String stackTraceOf(Throwable t){return null;} public static boolean equalsIgnoreCase(String a,String b){return false;}
 public static Vector splitList(String s, String sep){return null;} public static String expandVariables(String s, DataMap m){return null;} public static boolean matches(String name, String pattern){return false;}
 public static String expandTilde(ExecutionContext2 c, String p){return null;} public static String resolveHomePath(ExecutionContext2 c, String p){return null;} public static String resolveRelative(ExecutionContext2 c, String b, String p){return null;}
 public static String resolvePath(ExecutionContext2 c, String b, String p){return null;} public static MappedPath mapPath(ExecutionContext2 c, String p){return null;} public static class MappedPath { public String path; }
 public static String getParentDirectory(String p){return null;} public static String normalizePath(String p){return null;} public static String toRelativePath(String p){return null;}
 public static Operation loadPrecompiled(ExecutionContext2 c, String p, String d) throws EngineException {return null;} public static Operation loadCached(ExecutionContext2 c, String p, String d, String k) throws EngineException {return null;}
 public static String loadDatabaseScript(ExecutionContext2 c, String p) throws ScriptException {return null;} public static String readJarResource(String p) throws ScriptException {return null;} public static String readResource(String p) throws ScriptException {return null;}
 public static String[] parseProtocols(String s){return null;} public static String getMethod(DataMap in){return null;} public static String getBaseUrl(){return null;} public static Object lookup(String k){return null;}
 public static String encode(DataMap d){return null;} public static String toKey(String u){return null;}  public static void run(Operation op, ExecutionContext2 c) throws EngineException {}
 public static void parse(ScriptParser p, String name, String path, String text, String pre, String post) throws EngineException {}
 public static void parseFile(ScriptParser p) throws EngineException {}
}
