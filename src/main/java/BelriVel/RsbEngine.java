/*
 * Holds one connection's connection string, logging session, logger and caller, and builds action
 * contexts that carry request metadata plus the proxy and SSL settings taken from that string. The
 * constructor also sets process-wide static flags such as the platform and the native-caller
 * switch, so each new instance overwrites what earlier ones set. Static helpers fill a context's
 * input map, apply property tables, and keep shared registries of commands, record sets and
 * records looked up by index. close releases the session and logger and is also run from finalize.
 */
package BelriVel;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Connection that holds the key configuration, logging objects and caller
 * used to create action contexts.
 */
public class RsbEngine {
  /**
   * Set to true if the native Java caller is to be used.
   */
  public static boolean useNativeJavaCaller = false;
  
  public static String productName = "";
  
  public static String productVersion = "";
  
  public static String buildNumber = "";
  
  public static String runtimeName = "";
  
  public static String runtimeVersion = "";
  
  public static String hostName = "";

  public static String hostVersion = "";
  
  public static String serviceUrl = "";
  
  public static String serviceId = "";
  
  /**
   * Do we put queryString into params, if we receive a POST request?
   */
  public static boolean parseQuerystringForPost = true;
  
  private static Set set = null;
  
  private File[] files = null;
  
  public static String platform = "Java";
  private String connectionString = null;
  private String parameters = null;
  private ExchangeLogger logger = null;
  private RemoteLogSink session = null;
  /**
   * Copied into each created context as settings.serialNumber.
   */
  private String serialNo = "INVALID_UNDEFINED_SNO";
  private int counter = 0;
  private Caller caller = null;
  
  /**
   * These registries are static, so every engine in the process shares them.
   */
  private static Hashtable cache = new Hashtable();
  private static Vector commands = new Vector();
  private static Vector recordSets = new Vector();
  private static Vector records = new Vector();
  
  /**
   * Constructor that accepts a connection string.
   */
  public RsbEngine(String inConnectionString, String inParameters) throws ServiceException {
    // A null connection string becomes empty so KeyConfig and later lookups always receive text.
    if (inConnectionString == null) {
      connectionString = "";
    }
    else {
      connectionString = inConnectionString;
    }
    this.parameters = inParameters;
    KeyConfig conn = new KeyConfig(connectionString);
    
    session = new RemoteLogSink(this);  // session must be instantiated prior to logger
    logger = new ExchangeLogger(session);
    
    caller = new DefaultCaller(null, logger);
    
    String useJava = conn.get("use_native_java_caller");
    // Each setting read here prefers the connection string value and falls back to ConfigDefaults
    // when the key is absent.
    useJava = StringUtil.coalesce(useJava, ConfigDefaults.get("use_native_java_caller"));
    // Anything other than a case-insensitive true, including null, turns the native caller off for
    // the whole process.
    useNativeJavaCaller = "true".equalsIgnoreCase(useJava);
    
    String key = conn.get("platform");
    key = StringUtil.coalesce(key, ConfigDefaults.get("platform"));
    if (key != null) {
      // google_app_engine forces the native caller on regardless of use_native_java_caller.
      if (key.equalsIgnoreCase("google_app_engine")) {
        useNativeJavaCaller = true;
      }
      platform = key;
    }
    
    String enableSalesforceComSupport = conn.get("use_managed_security_api");
    enableSalesforceComSupport = StringUtil.coalesce(enableSalesforceComSupport, 
            ConfigDefaults.get("use_managed_security_api"));
    // Acts only when a value is present: UseManagedSecurityAPI is set, read back, and setMode(1)
    // is applied when it does not read as true.
    if (!StringUtil.isEmpty(enableSalesforceComSupport)) {
      RuntimeSettings settings = new RuntimeSettings();
      settings.config("UseManagedSecurityAPI=" + enableSalesforceComSupport);
      if (!StringUtil.toBoolean(settings.config("UseManagedSecurityAPI"), false)) {
        settings.setMode(1);
      }
    }
    
    String include = conn.get("parse_querystring_for_post_request");
    // fall back to the default configuration value
    include = StringUtil.coalesce(include, ConfigDefaults.get("parse_querystring_for_post_request"));
    // An empty value leaves the current static value unchanged.
    if (!StringUtil.isEmpty(include)) {
      parseQuerystringForPost = StringUtil.parseBoolean(include, true);
    }
  }
  
  public Caller getCaller() {
    return caller;
  }
  
  public String getConnectionString() {
    return connectionString;
  }
  
  public ExchangeLogger getLogger() {
    return logger;
  }
  
  public RemoteLogSink getSession() {
    return session;
  }
  
  /**
   * Creates an action context carrying the request data and the proxy settings
   * of the connection string.
   */
  public ActionContext createContext(RequestInput request, OutputStream log, OutputStream out, 
          ServiceResolver resolver, int flags) {
    
    ScriptExecutionContext ec = new ScriptExecutionContext(this, request, log, out, resolver, flags);
    
    // record http method and user agent of the current request
    HttpContext ctx = HttpContextHolder.current();
    // Request metadata is skipped when there is no current HTTP request or when flags equals 8.
    if (ctx != null && ctx.getRequest() != null && flags != 8) {
      addMeta(ec);
      String httpMethod = ctx.getRequest().getMethod().toLowerCase();
      String explicitHttpMethod = ctx.getRequest().getHeader("X-HTTP-Method");
      // For a POST carrying X-HTTP-Method, the header replaces the method; for example POST with
      // X-HTTP-Method: MERGE stores merge.
      if (httpMethod.equalsIgnoreCase("post") && explicitHttpMethod != null) {
        ec.getData().put("data:httpmethod", explicitHttpMethod.toLowerCase());
      }
      else {
        ec.getData().put("data:httpmethod", httpMethod.toLowerCase());
      }
      String ua = ctx.getRequest().getHeader("User-Agent");
      if (ua != null) {
        ec.getData().put("data:useragent", ua.toLowerCase());
      }
    }

    ec.settings.parameters = parameters;
    
    // The connection string is parsed again here; only keys that are present override the
    // context's settings, so an absent proxy_port leaves ec.settings.proxyPort unchanged.
    KeyConfig keyConfig = new KeyConfig(connectionString);
    String value;
    value = keyConfig.get("proxy_server");
    if (value != null) {
      ec.settings.proxyServer = value;
    }
    value = keyConfig.get("proxy_port");
    if (value != null) {
      ec.settings.proxyPort = value;
    }
    value = keyConfig.get("proxy_user");
    if (value != null) {
      ec.settings.proxyUser = value;
    }
    value = keyConfig.get("proxy_password");
    if (value != null) {
      ec.settings.proxyPassword = value;
    }
    value = keyConfig.get("proxy_ssl");
    if (value != null) {
      ec.settings.proxySsl = value;
    }
    value = keyConfig.get("proxy_authscheme");
    if (value != null) {
      ec.settings.proxyAuthScheme = value;
    }
    value = keyConfig.get("proxy_auto");
    if (value != null) {
      ec.settings.proxyAuto = value;
    }
    
    value = keyConfig.get("ssl_enabled_protocols");
    if (value != null) {
      // The protocol list text goes through ScriptUtils.parseProtocols rather than being stored
      // raw.
      ec.settings.sslEnabledProtocols = ScriptUtils.parseProtocols(value);
    }
    
    ec.settings.connectionString = connectionString;
    ec.settings.serialNumber = serialNo;
    
    return new ActionContextImpl(ec);
  }
  
  /**
   * Adds the meta link and the request method to the execution context.
   */
  private static void addMeta(ScriptExecutionContext ctx) {
    String httpMethod = ScriptUtils.getMethod(ctx.getInput());
    // The meta link is the base URL with ?@html appended.
    ctx.getDataMap("_meta").put("rss:link", ScriptUtils.getBaseUrl() + "?@html");
    ctx.settings.httpMethod = httpMethod;
  }
  
  /**
   * Adds the given input parameters and streams to the execution context.
   */
  public static void setInputs(ScriptExecutionContext ec, Map map) throws ServiceException {
    DataMap dataMap = ec.getDataMap("_input");
    // The filter * admits every key into the input map.
    dataMap.setFilter("*");
    
    if (map != null) {
      Enumeration en = Collections.enumeration(map.keySet());
      while (en.hasMoreElements()) {
        String key = (String) en.nextElement();
        Object object = QueueUtils.getValue(map, key);
        // Keys that ScriptUtils.lookup does not recognize lose their prefix through stripPrefix;
        // recognized keys keep it.
        if (ScriptUtils.lookup(key) == null) {
          key = StringUtil.stripPrefix(key);
        }
        if (object instanceof String) {
          dataMap.add(key, (String)object);
        } 
        else if (object instanceof List) {
          List list = (List) object;
          for (Object obj: list) {
            // Each list element is cast to String and added under the key with a trailing #, so
            // repeated values accumulate under one name.
            dataMap.add(key + "#", (String) obj);
          }
        }
        else if (object instanceof InputStream) {
          // Streams are registered under stream: plus the key instead of entering the data map;
          // values of any other type are ignored.
          ec.addInputStream("stream:" + key, (InputStream) object);
        }
        else if (object instanceof OutputStream) {
          ec.addOutputStream("stream:" + key, (OutputStream) object);
        }
      }
    }
    // finishInputs runs after all keys are added and before addMeta, even when map is null.
    ec.finishInputs();
    
    addMeta(ec);
  }
  
  @Override
  public void finalize() throws Throwable {
    // Closing before super.finalize releases the session if close was never called.
    close();
    super.finalize();
  }
  
  /**
   * Releases the session and the logger.
   */
  public void close() {
    // Because session is set to null afterwards, later calls skip session.close.
    if (session != null) {
      session.close();
    }
    session = null;
    logger = null;
  }
  
  public static Hashtable getCache() {
    return cache;
  }
  
  /**
   * Matches by exact runtime class, not by instance; the loop does not stop at a hit, so with two
   * entries of the same class the later index is returned, and -1 means none.
   */
  public static int indexOfCommand(CommandInterface ci) {
    int x = -1; // value indicating no match
    for (int y = 0; y < commands.size(); y++) {
      CommandInterface ciL = (CommandInterface) commands.get(y);
      Class a = ci.getClass();
      Class b = ciL.getClass();
      if (a == b) {
        x = y; // this is a match
      }
    }
    return x;
  }
  
  // returns null for index -1, otherwise a non-null array
  public static RecordSet[] getRecordSets(int x) {
    RecordSet[] recordSets = null;
    if (x != -1) { 
      recordSets = (RecordSet[]) RsbEngine.recordSets.get(x);
      if (recordSets == null) {
        recordSets = new RecordSet[0];
      }
    }
    return recordSets;
  }
  
  public static void setRecordSet(RecordSet rs, int i) {
    // Grows the vector with null slots when needed; for example size 2 and i 5 gives size 6, with
    // slots 2 to 4 null before slot 5 is set.
    if (i >= records.size()) {
      records.setSize(i + 1);
    }
    records.set(i, rs);
  }

  public static String errorScript = null;
  public static String logTarget = null;

  /**
   * Applies call properties to a context: the proxy and SSL keys of the connection string go to its settings,
   * every other property becomes a resource of the context.
   */
  public static void applyProperties(ScriptExecutionContext ctx, Hashtable props) throws ServiceException {
    Enumeration en = props.keys();
    while (en.hasMoreElements()) {
      String key = (String) en.nextElement();
      Object value = props.get(key);
      // Keys are compared lowercased, but resources keep the original key.
      String name = key.toLowerCase();
      // A non-String value under a proxy key fails every text check and is stored as a resource
      // instead.
      String text = value instanceof String ? (String) value : null;
      if (text != null && name.equals("proxy_server")) {
        ctx.settings.proxyServer = text;
      } else if (text != null && name.equals("proxy_port")) {
        ctx.settings.proxyPort = text;
      } else if (text != null && name.equals("proxy_user")) {
        ctx.settings.proxyUser = text;
      } else if (text != null && name.equals("proxy_password")) {
        ctx.settings.proxyPassword = text;
      } else if (text != null && name.equals("proxy_ssl")) {
        ctx.settings.proxySsl = text;
      } else if (text != null && name.equals("proxy_authscheme")) {
        ctx.settings.proxyAuthScheme = text;
      } else if (text != null && name.equals("proxy_auto")) {
        ctx.settings.proxyAuto = text;
      } else if (text != null && name.equals("ssl_enabled_protocols")) {
        ctx.settings.sslEnabledProtocols = ScriptUtils.parseProtocols(text);
      } else {
        ctx.setResource(key, value);
      }
    }
  }
}
