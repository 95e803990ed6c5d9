package BelriVel;

/** The ErrorHelper under the name the folder query uses. */
public class ErrorBuilder extends ErrorHelper {
}
