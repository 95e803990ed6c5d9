package BelriVel;

/**
 * Exception that carries an error code together with the error message.
 */
public class CodedException extends Exception {
  private String code=null;
  private String fullMessage=null;

  /**
   * Constructs a CodedException instance. 
   * 
   * @param aCode the error code.
   * @param aMessage the error message.
   */
  public CodedException(String aCode, String aMessage) {
    super(aMessage);
    code=aCode;
    // A null code becomes an empty prefix, so code "E1" with "Bad input" gives "E1 -- Bad input",
    // and a null code gives " -- Bad input".
    fullMessage = (aCode==null?"":aCode) +" -- "+ aMessage;
  }

  /**
   * Constructs a CodedException instance. 
   * 
   * @param aCode the error code.
   * @param aMessage the error message.
   * @param aCause error cause.
   */
  public CodedException(String aCode, String aMessage, Throwable aCause) {
    super(aMessage, aCause);
    code=aCode;
    fullMessage = (aCode==null?"":aCode) +" -- "+ aMessage;
  }

  /**
   * Constructs a CodedException instance. 
   * 
   * @param aCode the error code.
   * @param aMessage the error message (short message).
   * @param aFullMessage the full error message.
   */
  public CodedException(String aCode, String aMessage, String aFullMessage) {
    super(aMessage);
    code=aCode;
    // The full message is kept exactly as given, so it need not contain the code or the short
    // message.
    fullMessage = aFullMessage;
  }

  /**
   * Returns the full message.
   * 
   * @return the full error message. Unless given explicitly, in the format of code -- message.
   */
  public String getFullMessage() {
    return fullMessage;
  }

  public void setFullMessage(String message) {
    this.fullMessage = message;
  }

  /**
   * Returns the error code.
   * 
   * @return the error code.
   */
  public String getCode() {
    return code;
  }

  @Override
  public String toString() {
    // With a null or empty code only the message is printed; otherwise code "E1" gives "[E1] Bad
    // input".
    if (code==null || code.equals("")) {
      return getMessage();
    } else {
      return "[" +code+ "] " + getMessage();
    }
  }

}
