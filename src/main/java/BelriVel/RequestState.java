/*
 * Holds mutable per-request values as reusable text buffers plus flags and counters, all brought
 * back to empty, false or zero by reset, and can be copied with clone.
 */
package BelriVel;

/**
 * Class for storing request state; cloneable.
 */
public class RequestState implements Cloneable {

  private boolean dirty;
  
  private TextBuilder payload = new TextBuilder();
  
  private TextBuilder previousContentType = new TextBuilder();
  
  private TextBuilder contentSubtype = new TextBuilder();
  
  private TextBuilder payloadContentType = new TextBuilder();
  
  private TextBuilder soapAction = new TextBuilder();
  
  private TextBuilder password = new TextBuilder();
  
  private TextBuilder keystorePath = new TextBuilder();
  
  private TextBuilder keystorePassword = new TextBuilder();
  
  private TextBuilder proxyUser = new TextBuilder();
  
  private TextBuilder proxyPassword = new TextBuilder();
  
  private TextBuilder sslIncludes = new TextBuilder();
  
  private TextBuilder uri = new TextBuilder();
  
  private TextBuilder version = new TextBuilder();
  
  private TextBuilder storage = new TextBuilder();
  
  private long keystoreModified;
  
  private boolean pushChanges;
  
  private TextBuilder buffer = new TextBuilder();
  
  private boolean canChunk;
  
  private int failureCount;
  
  private boolean success;
  
  private TextBuilder versionCode = new TextBuilder();
  
  public RequestState() {
    // The constructor relies on reset, so the field initializers and reset together define the
    // start state.
    reset();
  }
  
  /**
   * Clears each buffer in place instead of replacing it, so the buffer objects survive a reset; a
   * field added later must also be cleared here or it will carry over between requests.
   */
  public void reset() {
    dirty = false;
    keystoreModified = 0L;
    pushChanges = false;
    canChunk = false;
    failureCount = 0;
    success = false;
    payload.clear();
    previousContentType.clear();
    contentSubtype.clear();
    payloadContentType.clear();
    soapAction.clear();
    password.clear();
    keystorePath.clear();
    keystorePassword.clear();
    proxyUser.clear();
    proxyPassword.clear();
    sslIncludes.clear();
    uri.clear();
    version.clear();
    storage.clear();
    buffer.clear();
    versionCode.clear();
  }
  
  public String getPayloadContentType() {
    return payloadContentType.getText();
  }
  
  public String getKeystorePath() {
    return keystorePath.getText();
  }
  
  public String getProxyUser() {
    return proxyUser.getText();
  }
  
  public String getStorage() {
    return storage.getText();
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Object.clone makes a shallow copy: primitives are copied, but the clone shares the same
    // TextBuilder instances, so clearing or writing one through either object changes both.
    return super.clone();
  }
}
