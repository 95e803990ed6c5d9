package BelriVel;

/** The request a context is created for; the driver passes none. */
public class RequestInput {
}
