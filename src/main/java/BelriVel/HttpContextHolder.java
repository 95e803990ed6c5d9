package BelriVel;

/** Gives the HTTP request the engine serves; the driver serves none, so there is no current one. */
public class HttpContextHolder {

    public static HttpContext current() {
        return null;
    }
}
