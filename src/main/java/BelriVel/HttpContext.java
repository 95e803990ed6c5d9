package BelriVel;
public class HttpContext { public HttpRequestInfo getRequest(){return null;} public static class HttpRequestInfo { public String getMethod(){return null;} public String getHeader(String h){return null;} } }
