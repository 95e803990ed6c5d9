package BelriVel;

/** The builder of error texts under the name ExchangeDeleteFolder uses. */
public class ErrorDetails {
    public static class Builder extends ErrorInfo.Builder {
    }
}
