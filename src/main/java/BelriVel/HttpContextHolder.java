package BelriVel;
public class HttpContextHolder { public static HttpContext current(){return null;} }
