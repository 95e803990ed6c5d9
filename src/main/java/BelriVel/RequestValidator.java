/*
 * Checks an HTTP request made by client code against directives in a shared test file, then plays
 * back a scripted response. validateRequest loads the test file and reads the pipe-separated
 * directive line at the reader's current line. It parses that line into a TestDirectives and
 * checks URL, method, request headers and post data. It then writes the status line and response
 * headers and streams the body from test file lines or a file. The static TestFileReader is shared
 * by every instance, so its currentLine, which a NextData directive advances, carries state from
 * one request to the next, and resetState clears it after a failure. XML and JSON bodies are
 * compared recursively by moving each document's cursor path and restoring it after each child.
 */
package BelriVel;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class RequestValidator {

  /**
   * When true, validateRequest echoes the method, URL and post data, and both validateRequest and
   * requestVerifier print failure descriptions to standard output.
   */
  public static boolean debug = false;
  /**
   * One reader shared by all validators, holding the loaded path, lines, contents and currentLine;
   * reset, resetState, readTestLines and validateRequest all read or change it.
   */
  private static final TestFileReader testFile = new TestFileReader();

  /**
   * Array index in testFile.lines of the directive line being processed; parseDirectives adds it
   * plus one to relative ranges so they become one-based absolute line numbers.
   */
  private int workingLine;

  /**
   * Set by interrupt() and cleared at the start of validateRequest; compared with the Interrupted
   * directive only after the response body has been streamed.
   */
  private boolean interrupted = false;

  private final HttpRequest request;
  private final String testFilePath;
  /**
   * Used both as the error part text and as the exception message for FireDisconnect and
   * FireTimeout; parseDirectives replaces it with "Timeout" when FireTimeout is present.
   */
  private String errorMessage = "Disconnect error";

  /**
   * The test file path is read from the request once here, so reset and validateRequest always use
   * this value.
   */
  public RequestValidator(HttpRequest request) {
    this.request = request;
    this.testFilePath = request.getTestFile();
  }

  /**
   * Asks the shared reader to reload only when it currently holds a path other than this
   * validator's.
   */
  public void reset() {
    if (!this.testFilePath.equals(testFile.path)) {
      testFile.reload();
    }
  }

  /**
   * Sends request to verifier and gets response.
   *
   * @param	request HttpRequest
   * @param   urlVerifier Url to send to verifier.
   * @param   expectedAddress Expected local address for verifier connection
   * @param   expectedPort Expected port for verifier connection
   * @return	the verifier value, or an empty string when validation failed
   */
  public static String requestVerifier(HttpRequest request, String urlVerifier,
                                       String expectedAddress,
                                       int expectedPort) throws ServiceException {
    String responseString = "";
    String responseAddress = "";
    String verifier = "";
    int responsePort = 0;
    JsonDocument response = null;
    try {
      // This changes the caller's request object, so the SoapRequest built next targets the
      // verifier URL.
      request.setUrl(urlVerifier);
      SoapRequest requestVerifier = new SoapRequest(request);

      SoapClient soapClient = new SoapClient();
      // The verifier reply is expected to be a flat JSON object whose top-level keys are read
      // below.
      responseString = soapClient.send(requestVerifier, "POST");
      response = new JsonDocument();
      response.load(responseString);
      response.setPath("/");
      // An empty root object is reported, and the loop below then adds nothing to dict.
      if (0 == response.getChildCount()){
          ErrorReporter.getInstance().report("There is a problem with the test file.");
      }
      // Keys are lower-cased and double quotes stripped from values, so a member "LocalPort":
      // "\"8080\"" is stored as localport -> 8080 and lookups ignore key case.
      java.util.Hashtable dict = new java.util.Hashtable();

      for(int i = 0; i < response.getChildCount(); i++) {
         dict.put(response.getKey(i).toLowerCase(), StringUtil.replaceText(response.getValue(i), "\"", ""));
      }
      responseAddress = (String) dict.get("localhost");
      // A missing or unparsable localport yields the default 0, which then only matches an
      // expectedPort of 0.
      responsePort = StringUtil.parseIntOrDefault((String) dict.get("localport"), 0);
      verifier = (String) dict.get("verifier");
      // change localhost headers.
      expectedAddress = "localhost".equals(expectedAddress) ? "127.0.0.1" : expectedAddress;
      responseAddress = "localhost".equals(responseAddress) ? "127.0.0.1" : responseAddress;


      // A reply without a localhost key leaves responseAddress null, which equals treats as a
      // mismatch.
      if (!expectedAddress.equals(responseAddress)) {
    	  ErrorReporter.getInstance().report("A different localhost was expected.");
      }
      if (expectedPort != responsePort) {
    	  ErrorReporter.getInstance().report("A different port was expected.");
      }
      // Returns null when the reply has no verifier key, since dict.get finds nothing.
      return verifier;

    }
    catch(TestException ex){
        // Clears the shared reader so the next request does not continue from the failed test's
        // line position, then reports and returns an empty string instead of rethrowing.
        resetState();
        if(RequestValidator.debug){
            System.out.println("Verifier request failed validation: " + StringUtil.describe(ex));
        }
        ErrorReporter.getInstance().report(ExceptionFactory.createError(ex, new ErrorInfo.Builder().withMessage("Verifier request failed validation: " + StringUtil.describe(ex)).build()));
        return "";
    }

  }

  /**
   * reset cleans the state on failing connection-mode also
   */
  public static void resetState(){
    // Static, so clearing affects every validator sharing the reader, not only the one that
    // failed.
    testFile.clear();
  }

  /**
  * Interrupts the processing of response
  *
  * */
  public void interrupt(){
  // A call made before validateRequest begins is lost, because validateRequest clears this flag at
  // its start.
  this.interrupted = true;
  }


  /**
   * Validates the submitted request as well as builds the response for
   * the client.
   *
   * @param	response HttpResponse
   * @param	method GET, POST, PUT, PATCH, DELETE
   * @param	postData Submitted postdata (byte array or string)
   */
  public void validateRequest(HttpResponse response, String method, Object postData) throws TestException {
    // Byte post data is shown via bytesToText; string data has each following line indented by two
    // spaces to match the first.
    if(debug){
        System.out.println(method.toUpperCase() + " " + request.getUrl());
        if(postData instanceof byte[]){
            String data = StringUtil.bytesToText((byte[])postData);
            System.out.println("  " + data);
        }
        else if(postData instanceof String){
            String data = (String)postData;
            data = data.replace("\n", "\n  ");
            System.out.println("  " + data);
        }
        System.out.println();
    }

    // Cleared per request so a previous interrupt() cannot satisfy this request's Interrupted
    // directive.
    interrupted = false;

    String charset = request.getCharset();
    // Load must come before the directives below because they share the reader's lines array.
    testFile.load(this.testFilePath, request);
    TestDirectives directives = new TestDirectives();
    // Every range check and line lookup in the helper methods reads this shared array.
    directives.lines = testFile.lines;
    try{
      // An empty test file skips directive parsing, leaving all TestDirectives defaults in place.
      if(testFile.contents.length() > 0){
        String[] directiveLines = readTestLines();
        parseDirectives(directives, directiveLines);
      }

      //GetData
      String sReqData = "";
      String sRespData = "";
      // Only opened for a StreamResponse directive; the finally block below closes it.
      FileInputStream fStream = null;

      //CheckUrl
      if (!StringUtil.isEmpty(directives.url)){
        // URL checking runs only when a ValidateUrl directive gave an expected URL.
        checkUrl(directives);
      }
      //Check HttpMethod
      String testMethod = directives.getMethod();
      // The method is compared ignoring case; the error message locates the test as
      // requestLinesStart-responseLinesStart.
      if (!StringUtil.isEmpty(testMethod)) {
        if (!testMethod.equalsIgnoreCase(method)) {
          ErrorReporter.getInstance().report("The submitted method does not match the expected method.\r\nLines: " + directives.requestLinesStart + "-" + directives.responseLinesStart, testMethod, method);
        }
      }

      boolean validateRequestHeaders = directives.hasRequestHeaders();
      if (validateRequestHeaders) {
        // Runs only when TestDirectives reports request headers; its disallowed-headers path is
        // reached only through this call.
        validateRequestHeaders(directives, response);
      }
      boolean getRequestLines = directives.hasRequestLines();
      if (getRequestLines) {
        // Expected request text is gathered now but compared with the post data only after the
        // status line and response headers are written.
        sReqData = getRequestLines(directives);
      }

      // Start Buffered Response
      if (!StringUtil.isEmpty(directives.statusCode)) {
        // Opens part 0 for headers before the status line is written; without a StatusCode no
        // parts are started here.
        response.beginPart(0);
      }

      //Fire a disconnect
      if (directives.fireDisconnect || directives.fireTimeout) {
        // Disconnect and timeout open part 1 carrying the error message and throw, so no status
        // line, headers or body are written; ResetConnection throws without opening any error
        // part.
        response.beginPartWithError(1, errorMessage);
        throw new ValidationException(errorMessage);
      }
      else if (directives.resetConnection) {
        throw new ValidationException("Cannot conclude ssl handshake. Cause: Connection reset.");
      }

      if (!StringUtil.isEmpty(directives.statusCode)) {
        // A StatusCode that does not parse falls back to 200, and an absent StatusMessage becomes
        // an empty reason phrase.
        response.writeStatusLine("1.1", StringUtil.parseIntOrDefault(directives.statusCode, 200), StringUtil.defaultIfEmpty(directives.statusMessage, ""));
      }
      if (directives.hasResponseHeaders()) {
        validateResponseHeaders(directives, response);
      }

      // Start a buffered Response Body
      if (!StringUtil.isEmpty(directives.statusCode)) {
        // Part 1 holds the body that the streaming below writes.
        response.beginPart(1);
      }

      if (directives.hasResponseLines()) {
        // ResponseLines takes precedence over StreamResponse; if the stream file cannot be opened
        // the error is reported, fStream stays null and the empty sRespData is streamed instead.
        sRespData = getResponseLines(directives);
      }
      else if(!StringUtil.isEmpty(directives.streamFile)) {
        try {
          fStream = new FileInputStream(directives.streamFile);
        }
        catch (Exception ex) {
          ErrorReporter.getInstance().report(ExceptionFactory.createError(ex, new ErrorInfo.Builder().withMessage("Could not access " + directives.streamFile + ": " + StringUtil.describe(ex)).build()) );
        }
      }
      try {
          if (!StringUtil.isEmpty(sReqData)){
            // Post data is checked only when RequestLines supplied expected text; the expected
            // text is then sent as part 0 with a null output stream, so copyStream hands it to the
            // response in chunks.
            validatePostData(sReqData, postData, directives);
            // EncodeRequest selects encodeText; otherwise the text is encoded with the request's
            // charset.
            streamResponse(response, directives.encodeRequest ? StringUtil.encodeText(sReqData): StringUtil.encodeWithCharset(sReqData, charset), null, 0, this.request.getBufferSize());
          }
          if (fStream == null) {
            // The body goes to the request's output stream as part 1, encoded like the request
            // data but controlled by EncodeResponse.
            streamResponse(response, directives.encodeResponse ? StringUtil.encodeText(sRespData) : StringUtil.encodeWithCharset(sRespData, charset), request.getOutputStream(), 1, request.getBufferSize());
          }
          else {
            copyStream(response, fStream, request.getOutputStream(), 1, request.getBufferSize());
          }
      }
      catch (Exception ex) {
        // Exceptions raised while validating post data or streaming are passed to ErrorReporter
        // here instead of reaching the catch blocks at the end of the method.
        ErrorReporter.getInstance().report(ex);
      }
      finally {
        try {
          if (fStream != null) {
            // A failure while closing is ignored so it cannot hide the outcome of the streaming
            // above.
            fStream.close();
          }
        }
        catch (Exception ex) {
        }
      }
      // Thrown only after the full scripted body has been written.
      if (directives.incompleteResponse) {
        throw new IncompleteResponseException("Http response data is incomplete.");
      }
      if (directives.interrupted) {
        // The Interrupted directive expects interrupt() to have been called during this request;
        // when it was, the request ends with a ValidationException.
        if (this.interrupted) {
          throw new ValidationException("Interrupted.");
        }
        else {
          ErrorReporter.getInstance().report("Expected the connection to be interrupted, but interrupt() was not called");
        }
      }
    }

    catch(IncompleteResponseException ire){
        // Caught first so it propagates without resetState, leaving the reader's line position in
        // place.
        throw ire;
    }
    catch(TestException ex){
        // Any other test failure clears the shared reader before being rethrown.
        resetState();
        if(RequestValidator.debug){
            System.out.println("Request failed validation: " + StringUtil.describe(ex));
        }
        throw ex;
    }
  }

  /**
   * Reads the directive line at the reader's currentLine, splits it on "|" and then advances or
   * resets currentLine for the next request.
   */
  private String[] readTestLines() throws TestException{
      this.workingLine = testFile.currentLine;
      String[] lines = testFile.lines;
      // The working line must be a valid index into lines before it is split.
      if (this.workingLine >= lines.length){
        ErrorReporter.getInstance().report("The working line: " + this.workingLine + " is greater than file lines.");
      }
      // Splitting happens before unescaping, so a value written with %7C keeps a literal pipe
      // instead of being split at it.
      String[] directives = StringUtil.split(lines[this.workingLine], "|");
      for (int j = 0; j < directives.length; j++) {
        directives[j] =StringUtil.replaceText(directives[j], "%7C", "|");
        // Collapses a space before "=" so "StatusCode =404" parses like "StatusCode=404".
        directives[j] =StringUtil.replaceText(directives[j]," =", "=");
      }
      testFile.currentLine = 0; // mark we are done, unless found again
      for (String directive : directives) {
        if (StringUtil.startsWithIgnoreCase(directive, "nextdata=", true)) {
          // Nine is the length of "nextdata="; with workingLine 4 and NextData=12 the next request
          // reads the directive at index 16.
          testFile.currentLine = this.workingLine + StringUtil.parseInt(directive.substring(9));
          break;
        }
      }
      return directives;
  }

  /**
   * Matches each trimmed directive case-insensitively against a lowercased copy; most values are
   * then taken from the trimmed original so their case is kept.
   */
  private void parseDirectives(TestDirectives directives, String[] directivesArray) throws TestException{
      for (String line : directivesArray) {
        String trimmed = line.trim();
        String lower = trimmed.toLowerCase();
        if (lower.startsWith("requestheaders=")) {
          line = trimmed.substring(15);
          // A range without a comma, or with the comma first, is ignored and the defaults stay.
          if (line.indexOf(",") > 0) {
            // Ranges are relative to the directive line: with workingLine 4, RequestHeaders=1,3
            // becomes 6,8, and the readers then use indices 5 to 7, the three lines right after
            // the directive.
            directives.requestHeadersStart = StringUtil.parseInt(line.substring(0, line.indexOf(",")).trim());
            // A value of -1 is kept as is, and so is any value whose adjusted sum would not be
            // positive; such starts fail the range checks later.
            if (directives.requestHeadersStart != -1 && directives.requestHeadersStart + this.workingLine + 1 > 0) {
              directives.requestHeadersStart += this.workingLine + 1;
            }
            directives.requestHeadersEnd = StringUtil.parseInt(line.substring(line.indexOf(",") + 1).trim());
            if (directives.requestHeadersEnd != -1 && directives.requestHeadersEnd + this.workingLine + 1 > 0) {
              directives.requestHeadersEnd += this.workingLine + 1;
            }
          }
        }
        else if (lower.startsWith("requestlines=")) {
          line = trimmed.substring(13);
          if (line.indexOf(",") > 0) {
            directives.requestLinesStart = StringUtil.parseInt(line.substring(0, line.indexOf(",")).trim());
            if (directives.requestLinesStart != -1 && directives.requestLinesStart + this.workingLine + 1 > 0) {
              directives.requestLinesStart += this.workingLine + 1;
            }
            directives.requestLinesEnd = StringUtil.parseInt(line.substring(line.indexOf(",") + 1).trim());
            if (directives.requestLinesEnd != -1 && directives.requestLinesEnd + this.workingLine + 1 > 0) {
              directives.requestLinesEnd += this.workingLine + 1;
            }
          }
        }
        else if (lower.startsWith("responselines=")) {
          line = trimmed.substring(14);
          if (line.indexOf(",") > 0) {
            directives.responseLinesStart = StringUtil.parseInt(line.substring(0, line.indexOf(",")).trim());
            if (directives.responseLinesStart != -1 && directives.responseLinesStart + this.workingLine + 1 > 0) {
              directives.responseLinesStart += this.workingLine + 1;
            }
            directives.responseLinesEnd = StringUtil.parseInt(line.substring(line.indexOf(",") + 1).trim());
            if (directives.responseLinesEnd != -1 && directives.responseLinesEnd + this.workingLine + 1 > 0) {
              directives.responseLinesEnd += this.workingLine + 1;
            }
          }
        }
        else if (lower.startsWith("responseheaders=")) {
          line = trimmed.substring(16);
          if (line.indexOf(",") > 0) {
            directives.responseHeadersStart = StringUtil.parseInt(line.substring(0, line.indexOf(",")).trim());
            if (directives.responseHeadersStart != -1 && directives.responseHeadersStart + this.workingLine + 1 > 0) {
              directives.responseHeadersStart += this.workingLine + 1;
            }
            directives.responseHeadersEnd = StringUtil.parseInt(line.substring(line.indexOf(",") + 1).trim());
            if (directives.responseHeadersEnd != -1 && directives.responseHeadersEnd + this.workingLine + 1 > 0) {
              directives.responseHeadersEnd += this.workingLine + 1;
            }
          }
        }
        else if (lower.startsWith("validaterequest=")) {
          // Kept in its original case; validatePostData lowercases it when choosing the
          // comparison.
          directives.validateType = trimmed.substring(16).trim();
        }
        else if (lower.equals("caseinsensitive")) {
          // Flag directives must match the whole trimmed entry, ignoring case.
          directives.caseSensitive = false;
        }
        else if (lower.equals("ignoreorder")) {
          directives.ignoreOrder = true;
        }
        else if (lower.equals("validaterequestheaders")) {
          directives.validateRequestHeaders = true;
        }
        else if (lower.equals("encoderequest")) {
          directives.encodeRequest = true;
        }
        else if (lower.equals("encoderesponse")) {
          directives.encodeResponse = true;
        }
        else if (lower.startsWith("statuscode=")) {
          directives.statusCode = trimmed.substring(11).trim();
        }
        else if (lower.startsWith("statusmessage=")) {
          directives.statusMessage = trimmed.substring(14).trim();
        }
        else if (lower.startsWith("validateurl=")) {
          directives.url = trimmed.substring(12).trim();
        }
        else if (lower.startsWith("validatehttpmethod=")) {
          directives.setHttpMethod(trimmed.substring(19).trim());
        }
        else if (lower.equals("firedisconnect")) {
          directives.fireDisconnect = true;
        }
        else if (lower.equals("firetimeout")) {
          directives.fireTimeout = true;
          // The shared error message changes together with the flag, so the error part and
          // exception read "Timeout".
          this.errorMessage = "Timeout";
        }
        else if (lower.equals("normalizenewlines")) {
          directives.normalizeNewlines = true;
        }
        else if (lower.equals("resetconnection")) {
          directives.resetConnection = true;
        }
        else if (lower.equals("interrupted")) {
          directives.interrupted = true;
        }
        else if (lower.equals("incompleteresponse")) {
          directives.incompleteResponse = true;
        }
        else if (lower.startsWith("skipheaders=")) {
          // The header list is lowercased; any semicolon makes ";" the separator, otherwise ",",
          // so "host;accept" and "host,accept" both give two names.
          line = lower.substring(12);
          if (line.contains(";")) {
            directives.skipHeaders = StringUtil.split(line, ";");
          }
          else {
            directives.skipHeaders = StringUtil.split(line, ",");
          }
        }
        else if (lower.startsWith("disallowedheaders=")) {
          // Lowercased and split on ";" only; validateRequestHeaders compares these with names
          // passed through StringUtil.normalizeName.
          directives.disallowedHeaders = StringUtil.split(lower.substring(18), ";");
        }
        else if (lower.startsWith("skipurlparameters=")) {
          // Parameter and element lists are separated by "+".
          directives.skipUrlParameters = StringUtil.split(lower.substring(18), "+");
        }
        else if (lower.startsWith("skiprequestelements=")) {
          // validateXml and validateJson treat each entry as a name prefix through matchesAny.
          directives.skipRequestElements = StringUtil.split(lower.substring(20), "+");
        }
        else if (lower.startsWith("streamresponse=")) {
          // The file path is resolved against the test file's directory and keeps its original
          // case.
          directives.streamFile = StringUtil.resolvePath(StringUtil.getDirectory(testFilePath), trimmed.substring(15));
        }
      }
  }
  /** Checks the supplied URL against the actual URL
   * @param directives TestDirectives holding the expected url
   */
  private void checkUrl(TestDirectives directives) throws TestException {
    // Compares against the URL the request currently holds.
    String requestUrl = request.getUrl();
    String testUrl = directives.url;
    validateUrl(directives, testUrl, requestUrl);
  }

  /**
   * Validates actual URL against expected Url
   *
   * @param url	Expected url
   * @param requestUrl	Actual url
   * @return void
   */
  public static void validateUrl(Object testDirs, String url, String requestUrl) throws TestException {
    // Accepts a null directives object, in which case no line suffix is added and no parameters
    // are skipped; validatePostData also calls this for URL-encoded bodies.
    TestDirectives directives = (TestDirectives)testDirs;
    StringBuilder error = new StringBuilder();
    String extra = directives != null ? ".\r\nLines: " + directives.requestLinesStart + "-" + directives.responseLinesStart : "";

    UrlComparator urlComparator = new UrlComparator();
    if (directives != null) {
      urlComparator.setSkipParameters(directives.skipUrlParameters);
    }

    // UrlComparator writes its findings into error, and they are reported together with the line
    // suffix.
    if (!urlComparator.compare(url, requestUrl, error)) {
      ErrorReporter.getInstance().report(error + extra);
    }
  }

  /**
   * Check the url contains the one of directives.
   *
   * @param arr	String[]
   * @param startsWith 	String
   * @return boolean
   */
  private static boolean matchesAny(String[] arr,String startsWith) {
  	// True when the given name begins with any entry, ignoring case, so a skip entry "addr" also
  	// covers "address"; an empty array never matches.
  	for( String item : arr) {
  		if(StringUtil.startsWithIgnoreCase(startsWith, item, true))
  			return true;
  	}
  	return false;
  }


  /**
   * Validates request headers
   *
   * @param directives  TestDirectives
   * @param httpResponse  HttpResponse
   * @return void
   */
  private void validateRequestHeaders(TestDirectives directives, HttpResponse httpResponse) throws TestException {
    // fileControl starts as end minus start, one less than the number of lines in the range;
    // skipped headers lower it and each accepted header raises dataControl.
    int fileControl = 0;
    int dataControl = 0;
    String fileValue = "";

    // The range is usable only when start is at least 1, end is not below start and end does not
    // pass the last line; otherwise the disallowed-headers check below runs instead.
    if (directives.requestHeadersEnd > directives.requestHeadersStart - 1 && directives.requestHeadersStart - 1 > -1 && directives.requestHeadersEnd <= directives.lines.length) {
      Hashtable headers = request.getHeaders();
      // Number of test file headers still to be validated
      fileControl = directives.requestHeadersEnd - directives.requestHeadersStart;
      // Number of test file headers that validated
      dataControl = 0;
      StringBuilder missing = new StringBuilder();

      for (int fileIter = directives.requestHeadersStart - 1; fileIter < directives.requestHeadersEnd; fileIter ++){
          // Once skips have used up the entire count, the remaining lines are not examined.
          if(fileControl == 0){
              break;
          }
          fileValue = directives.lines[fileIter];
          // Lines starting with a colon are passed over without counting.
          if (!fileValue.startsWith(":")) {
              // If there is not a colon, then it's not a header and is not valid
              if (fileValue.indexOf(':') < 0) {
                // A line without a colon but containing HTTP, such as a request line, is passed
                // over silently; any other colon-less line is reported.
                if (!fileValue.contains("HTTP")) {
                  ErrorReporter.getInstance().report("The request header (" + fileValue + ") is not valid.");
                }
              }
              // There is a colon, then it's a header name and value
              else {
                String key = fileValue.substring(0, fileValue.indexOf(":"));
                String testValue = fileValue.substring(fileValue.indexOf(":") + 1).trim();
                // Expose the test file header value on the response
                httpResponse.addHeader("HttpOfflineTestRequestHeaders:" + key.toLowerCase(), testValue);
                 // Skip header
               if (StringUtil.matchesAny(directives.skipHeaders, key.toLowerCase())) {
                 fileControl--;
               }
               // Host, User-Agent and Content-Length are counted as validated
               else if (StringUtil.equalsIgnoreCase(key, "Host") || StringUtil.equalsIgnoreCase(key, "User-Agent") || StringUtil.equalsIgnoreCase(key, "Content-Length")) {
                 dataControl++;
               }
               // Accept-Encoding of "gzip, deflate" is counted as validated
               else if (StringUtil.equalsIgnoreCase(key, "Accept-Encoding") && StringUtil.equalsIgnoreCase(testValue, "gzip, deflate")) {
                 dataControl++;
               }
               // Compare the two cookie values
               else if (StringUtil.equalsIgnoreCase(key, "Cookie")) {
                 // Make sure there is a cookie
                 boolean foundCookie = false;
                 // Looks for any request cookie name followed by "=" inside the file's Cookie
                 // value; the non-short-circuit & still ends the loop once one is found.
                 for (Enumeration e = request.getCookies().keys(); e.hasMoreElements() & !foundCookie;) {
                   if (testValue.contains((String)e.nextElement() + "=")) {
                     foundCookie = true;
                   }
                 }
                // Cookies were not found with the Cookie header present
                 if (!foundCookie && request.getCookieList().size() == 0) {
                   ErrorReporter.getInstance().report("Cookie header is present in the test file but no cookies were found in the request.");
                 }
                 dataControl++;
               }
               // The Accept header is looked up case-insensitively
               else if (StringUtil.equalsIgnoreCase(key, "Accept"))  {
                 String headerValue = "";
                 // Search through the headers for the accept header
                 for (Enumeration e = headers.keys(); e.hasMoreElements();) {
                   String headerKey = (String)e.nextElement();
                   // We found the accept header
                   if (StringUtil.equalsIgnoreCase(key, headerKey)) {
                       headerValue = (String)headers.get(headerKey);
                     break;
                   }
                 }
                 // We got the values, now make sure they match
                 if (!StringUtil.equalsIgnoreCase(headerValue, testValue)) {
                    ErrorReporter.getInstance().report("Accept header value mismatch, expected: " + testValue + " but found: " + headerValue);
                 }
                 dataControl++;
               }
               else {
                 // Lookup in the request headers is exact and case-sensitive on the name; names
                 // not found are gathered in missing for the summary below.
                 if (headers.containsKey(key)) {
                   // Get the value and check to see if the value is oauth
                   String dataValue = (String)headers.get(key);
                   // For OAuth Authorization values, the timestamp, nonce and signature are
                   // replaced with placeholders on both sides so values that change per request do
                   // not cause a mismatch.
                   if (key.equals("Authorization") && testValue.contains("OAuth")) {
                     testValue = normalizeOAuth(testValue);
                     dataValue = normalizeOAuth(dataValue);
                   }
                    else if (key.equals("Authorization") && StringUtil.equalsIgnoreCase((String)headers.get("Authorization"), testValue)) {
                     dataControl++;
                     continue;
                    }
                   // Make sure the values are identical
                   if (!dataValue.equals(testValue)) {
                        ErrorReporter.getInstance().report("The request header (" + key + ") value does not match." , testValue, dataValue );
                   }
                   else {
                        dataControl ++;
                   }
                 }
                 // The header was not found
                 else {
                   missing.append(key + " ");
                 }
               }
             }
          }
      }

      // Mismatched values were reported one by one above and do not count, so they also trigger
      // this summary, which lists only the names missing from the request.
      if (dataControl < fileControl) {
        ErrorReporter.getInstance().report("There were test file headers that did not validate against the submitted request: " + missing);
      }
    }
    else {
      // Compare the disallowedHeaders
      if (directives.disallowedHeaders.length > 0) {
        ArrayList disallowedFound = new ArrayList();
        Hashtable headers = request.getHeaders();
        String key;
        Enumeration enumerator = headers.keys();
        HashSet originalHeaders = new HashSet();
        while (enumerator.hasMoreElements()){
            key = (String) enumerator.nextElement();
            // Request header names are normalized before the lookup so they can match the
            // lowercased directive entries.
            originalHeaders.add(StringUtil.normalizeName(key));
        }
        for (String s : directives.disallowedHeaders){
            if (originalHeaders.contains(s)){
                disallowedFound.add(s);
            }
        }
        if(disallowedFound.size() > 0){
            ErrorReporter.getInstance().report("Disallowed headers were present " +
                                     "in the submitted request: " + StringUtil.join(disallowedFound, ";"));
        }
      }
      else {
        // With neither a usable range nor disallowed headers, the test itself is reported as
        // misconfigured.
        ErrorReporter.getInstance().report("There is a problem with the test. " +
                         "Please make sure the RequestHeaders are set properly.");
      }
    }
  }

  /**
   * Get the request lines for validation
   *
   * @param directives  TestDirectives
   * @return String
   */
  private String getRequestLines(TestDirectives directives) throws TestException {
    // Joins the range with CRLF after every line unless the request asks for no newlines; absolute
    // range 6,8 gives lines[5] CRLF lines[6] CRLF lines[7] CRLF, trailing CRLF included.
    StringBuilder reqLines = new StringBuilder();
    if (directives.requestLinesEnd > directives.requestLinesStart - 1 && directives.requestLinesStart - 1 > -1 && directives.requestLinesEnd <= directives.lines.length) {
      for (int fileIter = directives.requestLinesStart - 1; fileIter < directives.requestLinesEnd; fileIter++) {
        reqLines.append(directives.lines[fileIter]);
        if (!request.isNoNewlines()){
            reqLines.append("\r\n");
        }
      }
    }
    else {
      // An invalid range is reported and an empty string is returned, which validateRequest treats
      // as no request data.
      ErrorReporter.getInstance().report("There is a problem with the test. Please make sure the RequestLines are set properly.");
    }
    return reqLines.toString();
  }
  /**
   * Adds response heades to the HttpResponse
   *
   * @param directives  TestDirectives
   * @param httpResponse  HttpResponse
   * @return void
   */
  private void validateResponseHeaders(TestDirectives directives, HttpResponse httpResponse) throws TestException {
    // Writes the scripted response headers and cookies instead of checking anything from the
    // request.
    String keyValue[] = null;
    String testLine = "";
    String testKey = "";
    String testValue = "";
    // Starts as ": "; a line beginning with a colon is not added and switches the separator to ":"
    // for every later line in the range.
    String keySeperator = ": ";

    if (directives.responseHeadersEnd > directives.responseHeadersStart - 1 && directives.responseHeadersStart - 1 > -1 && directives.responseHeadersEnd <= directives.lines.length) {
      for (int fileIter = directives.responseHeadersStart - 1; fileIter < directives.responseHeadersEnd; fileIter ++) {
        testLine = directives.lines[fileIter];
        // Look for header seperator
        if (testLine.startsWith(":")) {
          keySeperator = ":";
        }
        else {
          try {
            keyValue = new String[2];
            // A line without the separator makes substring throw, and the catch below reports it
            // as a misconfigured test before moving on to the next line.
            int keyIndex = testLine.indexOf(keySeperator);
            keyValue[0] = testLine.substring(0, keyIndex);
            keyValue[1] = testLine.substring(keyIndex + keySeperator.length());
            if (keyValue.length == 2) {
              testKey = keyValue[0].toString();
              testValue = keyValue[1].toString();
            }
            // Save the response in the request headers
            httpResponse.addHeader("HttpOfflineTestResponseHeaders:" + testKey.toLowerCase(), testValue);

            // Handle set cookie
            if (StringUtil.equalsIgnoreCase(testKey, "Set-Cookie"))  {
              // The cookie is split at its first "=", with no path, domain or expiry and not
              // secure, so "sid=abc; Path=/" gives name sid and value "abc; Path=/".
              int cookieIndex = testValue.indexOf("=");
              String name = testValue.substring(0, cookieIndex);
              String value = testValue.substring(cookieIndex + 1);
              String path = null;
              String domain = null;
              String expires = null;
              boolean secure = false;

              httpResponse.addCookie(name, value, path, domain, expires, secure);
            }
          }
          catch (Exception ex) {
              ErrorReporter.getInstance().report(ExceptionFactory.createError(ex, new ErrorInfo.Builder().withMessage("There is a problem with the test. Please make sure the ResponseHeaders are specified properly. " + StringUtil.describe(ex)).build()) );
          }
        }
      }
    }
    else {
      ErrorReporter.getInstance().report("There is a problem with the test. Please make sure the ResponseHeaders are set properly.");
    }
  }

  /**
   * Get the response lines for validation
   *
   * @param directives  TestDirectives
   * @return String
   */
  private String getResponseLines(TestDirectives directives) throws TestException {
    // Built like getRequestLines, with a CRLF after every line unless the request asks for no
    // newlines.
    StringBuilder respLines = new StringBuilder();

    if (directives.responseLinesEnd > directives.responseLinesStart - 1 && directives.responseLinesStart - 1 > -1 && directives.responseLinesEnd <= directives.lines.length) {
      for (int fileIter = directives.responseLinesStart - 1; fileIter < directives.responseLinesEnd; fileIter++) {
        respLines.append(directives.lines[fileIter]);
        if (!request.isNoNewlines()){
            respLines.append("\r\n");
        }
      }
    }
    else {
      // An invalid range is reported and the body streamed is then empty.
      ErrorReporter.getInstance().report("There is a problem with the test. Please make sure the ResponseLines are set properly.");
    }
    return respLines.toString();
  }

  /**
   * Validates submitted POSTDATA
   *
   * @param testData Expected request data from the test file
   * @param dataObj Submitted post data (byte array or string)
   * @param directives  TestDirectives
   * @return void
   */

  private void validatePostData(String testData, Object dataObj, TestDirectives directives) throws TestException {
    // Expects a String or byte[]; byte data is also converted to a string for the URL, XML and
    // JSON comparisons.
    if (dataObj == null) {
        ErrorReporter.getInstance().report("Component failed to submit postdata when postdata was expected.");
    }
    byte[] data = null;
    String strData = null;
    String validateType = "";

    if (dataObj instanceof byte[]){
        data = (byte[])dataObj;
    }
    if (dataObj instanceof String){
        strData = (String) dataObj;
    }
    else {
        strData = StringUtil.bytesToString(data);
    }
    // The ValidateRequest value is matched ignoring case; an unknown type falls through to the
    // final report.
    validateType = directives.validateType.toLowerCase();
    if (validateType.equals("url")) {
      // Both sides gain the same "URL?" prefix so a form body compares as a query string;
      // EncodeRequest URL-encodes the expected text first.
      validateUrl(directives, "URL?" + (directives.encodeRequest ? StringUtil.encodeUrl(testData).trim() : testData.trim()), "URL?" + strData.trim());
    }
    else if (validateType.equals("xml")) {
      // The suffix locates the expected data in the test file for error messages.
      String lines = " Lines: " + directives.requestLinesStart + "-" + directives.requestLinesEnd + ".";
      validateXml(strData, testData, directives.caseSensitive, directives.ignoreOrder, directives.skipRequestElements, lines);
    }
    else if (validateType.equals("json")) {
      String lines = " Lines: " + directives.requestLinesStart + "-" + directives.requestLinesEnd + ".";
      validateJson(strData, testData, directives.caseSensitive, directives.ignoreOrder, directives.skipRequestElements, lines);
    }
    else if (validateType.equals("ndjson") || validateType.equals("ldjson") || validateType.equals("jsonlines") || validateType.equals("jsonl")) {
      // Each non-empty line of both sides is treated as its own JSON document and compared by
      // position.
      String[] dataLines = StringUtil.splitTrimmed(strData, true, "\n");
      String[] fileLines = StringUtil.splitTrimmed(testData, true, "\n");
      // A count mismatch is reported; the loop below is bounded by the submitted line count.
      if (dataLines.length != fileLines.length) {
        ErrorReporter.getInstance().report("Unable to validate " + directives.validateType +
              " request. The number of submitted lines does not match the number of lines in the file.",
              StringUtil.formatInt(dataLines.length), StringUtil.formatInt(fileLines.length));
      }
      for (int i = 0; i < dataLines.length; i++) {
        String lines = " Lines: " + directives.requestLinesStart + "-" + directives.requestLinesEnd + "; JSON line index: " + i + ".";
        validateJson(dataLines[i], fileLines[i], directives.caseSensitive, directives.ignoreOrder, directives.skipRequestElements, lines);
      }
    }
    else if (validateType.equals("text")) {
      String postData = "";
      // With EncodeRequest, byte data goes through bytesToText and string data through decodeText;
      // without it, bytes are decoded with the request charset, falling back to the trimmed string
      // when that gives nothing.
      if (directives.encodeRequest) {
	      if (data != null) {
	        postData = StringUtil.bytesToText(data);
	      }
	      else {
	        postData = StringUtil.decodeText(strData.trim());
	      }
      }
      else {
        postData = StringUtil.decodeBytes(data, request.getCharset());
        if(StringUtil.isEmpty(postData) && strData != null){
            postData = strData.trim();
        }
      }

      String fileData = testData;
      // The expected text is trimmed only when newlines are added, which strips the trailing CRLF
      // that getRequestLines appends.
      if (!request.isNoNewlines()){
          fileData = fileData.trim();
      }

      // Allow normalization of newlines in test file when comparing to request
      if (directives.normalizeNewlines) {
        // NormalizeNewlines turns CRLF into LF on both sides and trims the submitted text, so
        // "a\r\nb\r\n" matches "a\nb".
        postData = postData.replace("\r\n", "\n");
        fileData = fileData.replace("\r\n", "\n");
        postData = postData.trim();
      }

      boolean compare = false;
      if (directives.caseSensitive) {
          compare = fileData.equals(postData);
      }
      else {
          // CaseInsensitive switches the comparison to ignore case; the report shows the trimmed
          // expected text next to the submitted text.
          compare = StringUtil.equalsIgnoreCase(fileData, postData);
      }
      if (!compare) {
        ErrorReporter.getInstance().report("The submitted request text does not match the expected request text. Lines: " + directives.requestLinesStart + "-" + directives.requestLinesEnd + ".", testData.trim(), postData);
      }
    }
    else {
        // Reached for any ValidateRequest value other than the ones listed above, including an
        // empty one.
        ErrorReporter.getInstance().report("Unable to validate a request of type " +
                         directives.validateType + ". Only XML, JSON, NDJSON, URL and TEXT are currently " +
                         "supported.");
    }
  }

  /**
   * Validates xml submitted data
   *
   * @param submitedContent xml string
   * @param testFileContent xml string
   * @param caseSensitive boolean indicates case sensitivity
   * @param ignoreOrder boolean indicates the ignore order
   * @param skipElements  String[] that contains the elements to skip
   * @param extra Extra message
   * @return void
   */
  public void validateXml(String submitedContent, String testFileContent, boolean caseSensitive, boolean ignoreOrder, String[] skipElements, String extra) throws TestException {
    // Both documents use the same option and start at their first root element, so the comparison
    // begins at matching positions.
    XmlDocument submitedContentXML = new XmlDocument();
    XmlDocument testFileXML = new XmlDocument();
    submitedContentXML.setOption("ResolveXPathOnSet=false");
    testFileXML.setOption("ResolveXPathOnSet=false");
    submitedContentXML.load(submitedContent);
    testFileXML.load(testFileContent);
    submitedContentXML.setPath("/[1]");
    testFileXML.setPath("/[1]");
    try {
      this.compareXmlElements(submitedContentXML, testFileXML, caseSensitive, ignoreOrder, skipElements);
    }
    catch (ComparisonException combx){
        // Comparison failures carry expected and actual values for the report; other test failures
        // report only their message, each with the line suffix.
        ErrorReporter.getInstance().report(combx.message + extra, combx.expected, combx.actual);
    }
    catch (TestException sfex){
        ErrorReporter.getInstance().report(sfex.getMessage() + extra);
    }
  }

  /**
   * Compares the elements both cursors point at, in this order: prefix, name, child count,
   * attribute count, each attribute, value, then children; the submitted document comes first in
   * the argument list and the test file second.
   */
  private void compareXmlElements(XmlDocument resolvedXml, XmlDocument testFileXml, boolean caseSensitive, boolean ignoreOrder, String[] skipElements) throws TestException, ComparisonException {
    // The IgnoreOrder hint is added to messages only when order is being enforced.
    String ignorePrompt = ignoreOrder ? "" : " Try using IgnoreOrder property instead.\r\n";
    String fileXmlName = testFileXml.getName();
    String fileXmlPrefix = testFileXml.getPrefix();
    String resolvedXmlPrefix = resolvedXml.getPrefix();

    if ((!caseSensitive && !fileXmlPrefix.equalsIgnoreCase(resolvedXmlPrefix)) || (caseSensitive && !fileXmlPrefix.equals(resolvedXmlPrefix))) {
      throw new ComparisonException("The prefix of element '" + fileXmlName + "' does not match." + ignorePrompt, fileXmlPrefix, resolvedXmlPrefix);
    }

    String resolvedXmlName = resolvedXml.getName();

    if ((!caseSensitive && !fileXmlName.equalsIgnoreCase(resolvedXmlName)) || (caseSensitive && !fileXmlName.equals(resolvedXmlName))) {
      throw new ComparisonException("Element name does not match. " + ignorePrompt, fileXmlName, resolvedXmlName);
    }

    int fileXmlChdCount = testFileXml.getChildCount();
    int resolvedXmlChdCount = resolvedXml.getChildCount();

    if (fileXmlChdCount != resolvedXmlChdCount) {
      throw new ComparisonException("The child count of the element '" + fileXmlName + "' does not match." + ignorePrompt, StringUtil.formatInt(fileXmlChdCount), StringUtil.formatInt(resolvedXmlChdCount));
    }

    int fileXmlAttCount = testFileXml.getAttributeCount();
    int resolvedXmlAttCount = resolvedXml.getAttributeCount();

    if (fileXmlAttCount != resolvedXmlAttCount) {
      throw new ComparisonException("The attribute count of the element '" + fileXmlName + "' does not match." + ignorePrompt, StringUtil.formatInt(fileXmlAttCount), StringUtil.formatInt(resolvedXmlAttCount));
    }

    for (int i = 0; i < fileXmlAttCount; i++) {
      String fileXmlAttName = testFileXml.getAttributeName(i);
      String fileXmlAttprefix = testFileXml.getAttributePrefix(i);
      String fileXmlAttValue = testFileXml.getAttributeValue(i);

      String resolvedXmlAttName = null;
      String resolvedXmlAttPrefix = null;
      String resolvedXmlAttValue = null;

      // Attributes are found by name ignoring case, preferring one with the same prefix; if none
      // has it, the last differing prefix seen is kept for the prefix check below.
      for (int j = 0; j < resolvedXmlAttCount; j++) {
        String name = resolvedXml.getAttributeName(j);
        if (StringUtil.equalsIgnoreCase(fileXmlAttName, name)) {
          resolvedXmlAttName = name;
          String prefix = resolvedXml.getAttributePrefix(j);
          if (StringUtil.equalsIgnoreCase(fileXmlAttprefix, prefix)) {
            resolvedXmlAttPrefix = prefix;
            resolvedXmlAttValue = resolvedXml.getAttributeValue(j);
            break;
          }
          else {
            resolvedXmlAttPrefix = prefix;
          }
        }
      }

      if (resolvedXmlAttName == null) {
        throw new ValidationException(StringUtil.format("Element attribute not found. Expected element '{0}' to have attribute '{1}' but no matching attribute was found.", new String[] {fileXmlName, fileXmlAttName}));
      }

      // With case sensitivity the found name must also match exactly; without it, the
      // case-insensitive lookup above is enough.
      if ((caseSensitive && !fileXmlAttName.equals(resolvedXmlAttName))) {
        throw new ComparisonException("The attribute of the element '" + fileXmlName + "' does not match.", fileXmlAttName, resolvedXmlAttName);
      }

      if ((caseSensitive && !fileXmlAttprefix.equals(resolvedXmlAttPrefix)) ||
          (!caseSensitive && !StringUtil.equalsIgnoreCase(fileXmlAttprefix, resolvedXmlAttPrefix))) {
        throw new ComparisonException("The prefix '" + fileXmlAttName + "' of the attribute in the element '" +
                                      fileXmlName + "' does not match.", fileXmlAttprefix, resolvedXmlAttPrefix);
      }

      // Attribute values are always compared exactly, whatever the case setting.
      if (!fileXmlAttValue.equals(resolvedXmlAttValue)) {
        throw new ComparisonException("The value of the attribute '" + fileXmlAttName + "' in the element '" + fileXmlName + "' does not match.", fileXmlAttValue, resolvedXmlAttValue);
      }

    }
    String fileXmlValue = testFileXml.getValue();
    String resolvedXmlValue = resolvedXml.getValue();

    // The value check is skipped when the name begins with a skip entry or the expected value is
    // "*".
    if (!matchesAny(skipElements, fileXmlName) && !fileXmlValue.equals("*") && !fileXmlValue.equals(resolvedXmlValue)) {
      throw new ComparisonException("The value of the element '" + fileXmlName + "' does not match." + ignorePrompt, fileXmlValue, resolvedXmlValue);
    }

    // Names of repeated children already compared as a group, so later siblings with the same name
    // are not compared again.
    HashSet arrayCheck = new HashSet();

    for (int i = 0; i < fileXmlChdCount; i++) {
      // Both cursors are saved here and restored at the end of each iteration because the
      // recursive calls move them.
      String fileXmlCurrentPath = testFileXml.getCurrentPath();
      String resolvedXmlCurrentPath = resolvedXml.getCurrentPath();

      if (ignoreOrder) {
        String name = testFileXml.getChildName(i);

        // Skip prefix
        String prefix = testFileXml.getChildPrefix(i);
        // The child's namespace prefix is removed so the lookup below is by local name.
        if (!prefix.equals("")) {
          name = name.replace(prefix + ":", "");
        }

        String fristItem = fileXmlCurrentPath + "/" + name;
        String currentItem = resolvedXmlCurrentPath + "/" + name;

        // The submitted document must have a child with that name under the current path.
        if (!resolvedXml.hasPath(currentItem)) {
          throw new ValidationException(StringUtil.format("Element XPath not found. Expected element '{0}' to have parent '{1}' but no matching XPath was found.", new String[] {name, testFileXml.getParentPath()}));
        }
        else if (arrayCheck.contains(name)) {
          continue;
        }
        else if (testFileXml.hasPath(fristItem + "[2]")) {
          arrayCheck.add(name);
          int fileXmlChildCount = fileXmlChdCount;
          int resolvedXmlChildCount = resolvedXmlChdCount;
          // Starts from the total child count and subtracts every child with another name, so
          // children a, item, item, b give 2 for item; both documents have the same child count,
          // so j is valid on both.
          for (int j = 0; j < fileXmlChdCount; j++) {
            if (!StringUtil.equalsIgnoreCase(testFileXml.getChildName(j).replace(prefix + ":", ""), name)) {
              fileXmlChildCount-- ;
            }
            if (!StringUtil.equalsIgnoreCase(resolvedXml.getChildName(j).replace(prefix + ":", ""), name)) {
              resolvedXmlChildCount--;
            }
          }

          if (fileXmlChildCount != resolvedXmlChildCount) {
            throw new ComparisonException("The size of the array '" + name + "' does not match.", StringUtil.formatInt(fileXmlChildCount), StringUtil.formatInt(resolvedXmlChildCount));
          }
          else {
        	// Each submitted entry may pair with only one expected entry: with expected [x, y] and
        	// submitted [y, x], x fails against entry 1 and matches entry 2, then y matches entry
        	// 1.
        	HashSet visitedIndexes = new HashSet();
            for (int j = 1; j <= fileXmlChildCount; j++) {
              String testFilePath = fristItem + "[" + j + "]";
              Exception lastError = null;
              for (int k = 1; k <= fileXmlChildCount; k++) {
                if (visitedIndexes.contains(k)) {
                  continue;
                }
                String resolvedXmlPath = currentItem + "[" + k + "]";
                // Both cursors are repositioned before every attempt because a failed recursive
                // comparison leaves them wherever it stopped.
                testFileXml.setPath(testFilePath);
                resolvedXml.setPath(resolvedXmlPath);
                try {
                  this.compareXmlElements(resolvedXml, testFileXml, caseSensitive, true, skipElements);
                  lastError = null;
                  // Make sure array entries get skipped
                  visitedIndexes.add(k);
                  break;
                }
                catch(TestException | ComparisonException error) {
                  lastError = error;
                }
              }

              if (lastError != null) {
                // Repositions the test file cursor so the message names the unmatched expected
                // entry.
                testFileXml.setPath(testFilePath);
                throw new ValidationException(
                    StringUtil.format("Array elements do not match. Expected array element '{0}' to have element '{1}', but no equal element was found.", new String[] {testFileXml.getParentPath(), testFileXml.getCurrentName()}));
              }
            }
          }
        }
        else {
          // A single child is compared by name, and order is ignored below it as well.
          testFileXml.setPath(fristItem);
          resolvedXml.setPath(currentItem);
          this.compareXmlElements(resolvedXml, testFileXml, caseSensitive, true, skipElements);
        }
      }
      else {

        // Without IgnoreOrder, children are paired by one-based position and order is enforced
        // below them too.
        testFileXml.setPath(fileXmlCurrentPath + "/[" + (i + 1) + "]");
        resolvedXml.setPath(resolvedXmlCurrentPath + "/[" + (i + 1) + "]");
        this.compareXmlElements(resolvedXml, testFileXml, caseSensitive, false, skipElements);
      }
      resolvedXml.setPath(resolvedXmlCurrentPath);
      testFileXml.setPath(fileXmlCurrentPath);
    }
  }

  /**
   * Validates Json submitted data
   *
   * @param submitedContent json string
   * @param testFileContent json string
   * @param caseSensitive boolean indicates case sensitivity
   * @param ignoreOrder boolean indicates the ignore order
   * @param skipElements  String[] that contains the elements to skip
   * @param extra Extra message
   * @return void
   */
  public void validateJson(String submitedContent, String testFileContent, boolean caseSensitive, boolean ignoreOrder, String[] skipElements, String extra) throws TestException {
    // Both documents start at the root, so the comparison begins at matching positions.
    JsonDocument submitedContentJSON = new JsonDocument();
    JsonDocument testFileJSON = new JsonDocument();

    submitedContentJSON.load(submitedContent);
    testFileJSON.load(testFileContent);
    submitedContentJSON.setPath("/");
    testFileJSON.setPath("/");
    try {
      this.compareJsonElements(submitedContentJSON, testFileJSON, caseSensitive, ignoreOrder, skipElements);
    }
    catch (ComparisonException combx){
        // Comparison failures carry expected and actual values for the report; other test failures
        // report only their message, each with the line suffix.
        ErrorReporter.getInstance().report(combx.message + extra, combx.expected, combx.actual);
    }
    catch (TestException sfex){
        ErrorReporter.getInstance().report(sfex.getMessage() + extra);
    }
  }

  /**
   * Compares name, child count and text, then descends into array or object children; other node
   * types end after the value check, and the submitted document comes first in the argument list.
   */
  private void compareJsonElements(JsonDocument resolvedJson, JsonDocument testFileJson,
                                   boolean caseSensitive, boolean ignoreOrder,
                                   String[] skipElements)
      throws TestException, ComparisonException {
    String orderWarning = ignoreOrder ? "" :
        " Try using IgnoreOrder property instead.\r\n";
    String fileJsonName = testFileJson.getName();
    String resolvedJsonName = resolvedJson.getName();

    if ( (!caseSensitive && !fileJsonName.equalsIgnoreCase(resolvedJsonName)) ||
        (caseSensitive && !fileJsonName.equals(resolvedJsonName))) {
      throw new ComparisonException("Element name does not match." +
          orderWarning, fileJsonName, resolvedJsonName);
    }

    int fileChildCount = testFileJson.getChildCount();
    int resolvedChildCount = resolvedJson.getChildCount();

    if (fileChildCount != resolvedChildCount) {
      throw new ComparisonException("The child count of the '" + fileJsonName +
                                    "' element does not match." + orderWarning,
                                    StringUtil.intToString(fileChildCount),
                                    StringUtil.intToString(resolvedChildCount));
    }

    String fileJsonValue = testFileJson.getText();
    String resolvedJsonValue = resolvedJson.getText();

    // The text is compared exactly unless the element name begins with a skip entry.
    if (!matchesAny(skipElements, fileJsonName) && !fileJsonValue.equals(resolvedJsonValue)){
        throw new ComparisonException("The value of the element '" +
            fileJsonName + "' does not match." + orderWarning, fileJsonValue,
            resolvedJsonValue);
    }

    // Saved so both cursors can be put back after each child comparison moves them.
    String originalFilePath = testFileJson.getPath();
    String originalResolvedPath = resolvedJson.getPath();

    // Node type 1: array
    if (testFileJson.getNodeType() == 1) {
      HashSet arrayCheck = new HashSet();

      // Array positions are one-based in the path syntax.
      for (int i = 1; i <= fileChildCount; i++) {
        String fristItem = originalFilePath + "/[" + i + "]";

        if (ignoreOrder) {
          Exception lastError = null;
          // Each expected element takes the first unused submitted element that matches: expected
          // [1, 2] against submitted [2, 1] pairs 1 with position 2 and 2 with position 1.
          for (int j = 1; j <= fileChildCount; j++) {
            if (arrayCheck.contains(j)) {
              continue;
            }
            testFileJson.setPath(fristItem);
            resolvedJson.setPath(originalResolvedPath + "/[" + j + "]");
            try {
              this.compareJsonElements(resolvedJson, testFileJson, caseSensitive,
                                       true, skipElements);
              lastError = null;
              // Marks the submitted position as used so no other expected element can pair with
              // it.
              arrayCheck.add(j);
              break;
            }
            catch (TestException | ComparisonException error) {
              lastError = error;
            }
          }

          if (lastError != null) {
            // Repositions the cursor so the message names the unmatched expected element.
            testFileJson.setPath(fristItem);
            throw new ValidationException(
                StringUtil.format(
                    "Array elements do not match. Expected array element '{0}' to have element '{1}', but no equal element was found.", new String[] {testFileJson.getCurrentPath(), testFileJson.getCurrentName()}));
          }
        }
        else {
          // Without IgnoreOrder, elements are paired by position.
          testFileJson.setPath(fristItem);
          resolvedJson.setPath(originalResolvedPath + "/[" + i + "]");
          this.compareJsonElements(resolvedJson, testFileJson, caseSensitive,
                                   false, skipElements);
        }
        resolvedJson.setPath(originalResolvedPath);
        testFileJson.setPath(originalFilePath);
      }

    }
    // Node type 0: object
    else if (testFileJson.getNodeType() == 0) {
      for (int i = 0; i < fileChildCount; i++) {
        String name = testFileJson.getKey(i);
        testFileJson.setPath(originalFilePath + "/[" + (i + 1) + "]");
        // Child counts were checked equal above, so index i is valid in the submitted object too.
        String currentPath = resolvedJson.getKey(i);
        String resolvedPath = originalResolvedPath + "/[" + (i + 1) + "]";
        // With IgnoreOrder, a key found at a different position is searched by exact,
        // case-sensitive name; without it, positions are paired and a differing key fails in the
        // recursive name check.
        if (ignoreOrder && !currentPath.equals(name)) {
          resolvedPath = null;
          for (int j = 0; j < resolvedChildCount; j++) {
            String resolvedName = resolvedJson.getKey(j);
            if (resolvedName.equals(name)) {
              resolvedPath = originalResolvedPath + "/[" + (j + 1) + "]";
              break;
            }
          }

          if (resolvedPath == null) {
            throw new ValidationException(
                StringUtil.format(
                    "Element XPath not found. Expected element '{0}' to have parent '{1}' but no matching XPath was found.", new String[] {name, testFileJson.getCurrentPath()}));
          }
        }

        resolvedJson.setPath(resolvedPath);
        // Unlike arrays, objects pass the caller's ignoreOrder setting on unchanged.
        this.compareJsonElements(resolvedJson, testFileJson, caseSensitive, ignoreOrder, skipElements);
        resolvedJson.setPath(originalResolvedPath);
        testFileJson.setPath(originalFilePath);
      }
    }
  }

  /**
   * Normalizes the oauth header to easy comparison
   *
   * @param header  String
   * @return String
   */
  private String normalizeOAuth(String header) {
    // Only digits are matched inside the timestamp quotes; nonce and signature match lazily up to
    // the next quote, so oauth_nonce="abc123" becomes oauth_nonce="NONCE".
    header = StringUtil.replaceAll(header, "oauth_timestamp=\"\\d*?\"", "oauth_timestamp=\"TIMESTAMP\"");
    header = StringUtil.replaceAll(header, "oauth_nonce=\".*?\"", "oauth_nonce=\"NONCE\"");
    header = StringUtil.replaceAll(header, "oauth_signature=\".*?\"", "oauth_signature=\"CONSTANT_SIGNATURE\"");
    return header;
  }

  private void streamResponse(HttpResponse response, byte[] data, OutputStream outputStream, int type, int bufferSize) throws Exception{
        // Null data still reaches copyStream so the part is ended with no content.
        if(data == null){
            copyStream(response, (InputStream)null, outputStream, type, bufferSize);
        }
        else{
            copyStream(response, new ByteArrayInputStream(data), outputStream, type, bufferSize);
        }
    }

  /**
   * Copies input either to an output stream or, when output is null, to the response as chunks of
   * the given part type, then ends that part.
   */
  private void copyStream(HttpResponse response, InputStream input, OutputStream output, int type, int bufferSize) throws Exception {
    try {
        if(input != null){
            if (bufferSize < 1){
                // A buffer size below 1 becomes 102400 bytes.
                bufferSize = 1024 * 100;
            }
            byte[] buffer = new byte[bufferSize];
            int len = 0;
            while((len = input.read(buffer)) != -1) {
              if(output != null){
                output.write(buffer, 0, len);
              }
              else {
                // The full buffer is passed as it is; a short read is copied into an array of
                // exactly len bytes.
                byte[] temp = buffer;
                if (len < buffer.length){
                  temp = new byte[len];
                  System.arraycopy(buffer, 0, temp, 0, len);
                }
                response.writeChunk(type, len, 10, temp);
              }
            }
        }
        // Reached only when copying succeeds, so an exception leaves the part unended.
        response.endPart(type);
    }
    finally {
      // The input is closed even if copying fails.
      if (input != null){
        input.close();
      }
      if (output != null){
        // Close the output unless CloseStreamAfterTransfer=False is set
        List options = request.getStreamOptions();
        // The output is closed unless the request's stream options contain
        // CloseStreamAfterTransfer=False, matched ignoring case.
        if(options == null || options.size() == 0 ||
           !StringUtil.containsIgnoreCase(options, "CloseStreamAfterTransfer=False", true)){
          output.close();
        }
      }
    }
  }
}
