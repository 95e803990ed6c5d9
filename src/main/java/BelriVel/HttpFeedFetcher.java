/*
 * Fetches a remote feed from a URL made of the base URL and query. When the config for that URL
 * asks for POST or PUT, it first sends the context's data as the body. Each response line goes to
 * a FeedLineParser, and an error code recorded by the parser becomes an OperationException. Other
 * failures are wrapped with the URL in the message.
 */
package BelriVel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
   * The object that fetches a feed using GET, POST or PUT to a specified URL address.
*/

public class HttpFeedFetcher implements OperationApplier {

  /**
   * Never changed in this class, so the fetched URL is just baseUrl.
   */
  private String query = "";
  private FeedLineParser parser = null; 
  
  private String baseUrl = "";
  private URLConnection conn = null;


  public HttpFeedFetcher(String baseUrlAt) {

    baseUrl = baseUrlAt;
  }
  
  private void writeRequestBody(DataMap data) throws Exception {
    conn.setDoOutput(true);
    OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
    out.write(ScriptUtils.encode(data));
    out.close();   
  } 

  @Override
  public void apply(ScriptExecutionContext context, boolean camelCase) throws OperationException {
    String u = baseUrl+query;
    
    try {
      // Method settings are found by a key derived from the full URL; with no matching entry, the
      // connection keeps its default method.
      ConnectionConfig cc = (ConnectionConfig)context.connectionConfigs.get(ScriptUtils.toKey(u));
   
      conn = new URL(u).openConnection();

      parser = new FeedLineParser(context);
      DataMap data = context.getDataMap();

      // Only POST or PUT send a body; any other configured method is ignored.
      if (cc != null && cc.method != null && ("POST".equals(cc.method) || "PUT".equals(cc.method))) {                  
        ((HttpURLConnection)conn).setRequestMethod(cc.method);
        writeRequestBody(data); 
      }

      // The response is read as UTF-8, and the reader is closed even if parsing throws.
      BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
      String line = "";
      
      try {
        while ((line = rd.readLine()) != null) {

          parser.parseLine(line);
        } 
      } finally {
        rd.close();
      }

      // The parser's error is checked only after every line has been read.
      if (parser.getErrorCode() != null) {
        throw new OperationException(parser.getErrorCode(), parser.getErrorMessage());
      }

    }
    catch (ExceptionUtils be) {
      throw new OperationException("rsb:remote_feed_call", "Failed to get the feed '"+u+"' because of the following error. "+be.getMessage());
    }
    catch (OperationException oe) { throw oe; }
    catch (Exception e) {
      throw new OperationException("rsb:remote_feed_call", "Failed to get the feed '"+u+"' because of the following error. "+e.getMessage());
    }
  }
}
