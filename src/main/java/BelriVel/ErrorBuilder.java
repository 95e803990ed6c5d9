package BelriVel;

/** The ErrorHelper under the name ExchangeFolderQuery uses. */
public class ErrorBuilder extends ErrorHelper {
}
