package BelriVel;
public class ScriptFiles { public static String resolvePath(ExecutionContext2 c, String s){return null;} public static String getFileName(String p){return null;} public static boolean isEmpty(String s){return false;} public static String readText(ActionContext c, String path, String enc) throws ScriptException {return null;} }
