/*
 * Holds one HTTP cookie's name, value and attributes, built directly or by parsing Set-Cookie text
 * with CookieParser. Against another Cookie, equality compares name, domain and path; against a
 * String it compares only the name. The hash uses just the name, so objects that compare equal in
 * either way share a hash.
 */
package BelriVel;

import java.util.Vector;

public class Cookie extends BaseBinary {
  private String name;
  private String value;
  private String expires;
  private String domain;
  private String path;
  private boolean secure;
  private boolean httpOnly;
  
  /**
   * Name and value come from the first parsed element, while expires, domain and path are looked
   * up across all parsed elements; secure and httpOnly are true only when that attribute is
   * present. Returns null when parsing yields no elements.
   */
  public static Cookie parseSetCookie(String text) {
    Vector cookies = CookieParser.parse( text );
    
    if (cookies.size() > 0) {
      CookieParser cp  = (CookieParser) cookies.elementAt(0);
      return new Cookie(
        cp.getName(), 
        cp.getValue(), 
        CookieParser.getAttribute(cookies, "expires"), 
        CookieParser.getAttribute(cookies, "domain"), 
        CookieParser.getAttribute(cookies, "path"), 
        CookieParser.hasAttribute(cookies, "secure"),
        CookieParser.hasAttribute(cookies, "httponly"));
    }
            
    return null;
  }
  
  public Cookie() {
    // The default cookie has empty strings for every text field, secure false and httpOnly true.
    this("","","","","", false, true);
  }
  
  public Cookie(String name, String value) {
    this(name, value,"","","",false, true);
  }

  public Cookie(String name, String value, String expires, String domain, String path, boolean secure, boolean httpOnly) {
    this.name = name;
    this.value = value;
    this.expires = expires;
    this.domain = domain;
    this.path = path;
    this.secure = secure;
    this.httpOnly = httpOnly;
  }
  
  public String getName() {
    return name;
  }
  
  public String getValue() {
    return value;
  }
  
  public String getExpires() {
    return expires;
  }
  
  public String getDomain() {
    return domain;
  }
  
  public String getPath() {
    return path;
  }
  
  public boolean isSecure() {
    return secure;
  }
  
  public boolean isHttpOnly() {
    return httpOnly;
  }
  
  @Override
  public boolean equals(Object o) {
    // A String matches when it equals the name, for example a cookie "sid=1" equals "sid".
    if (o instanceof String) {
      return name.equals(o);
    } else if (o instanceof Cookie) {
      Cookie c = (Cookie) o;
      return 
        this.name.equals(c.name) && 
        this.domain.equals(c.domain) &&
        this.path.equals(c.path);
    }
    return super.equals(o);
  }
  
  @Override
  public int hashCode() {
    // Every pair that equals treats as equal has the same name, so hashing only the name keeps
    // such pairs on the same hash.
    return name.hashCode();
  }
  
  @Override
  public String toString() {
    return name+"="+value;
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
