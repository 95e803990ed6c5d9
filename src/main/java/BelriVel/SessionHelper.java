/*
 * Holds the settings of a session. The session bytes and source bytes start as Bytes.EMPTY, the
 * log level starts at 1, and the header and PGP-parameter checks start enabled.
 */
package BelriVel;

/** The bytes of a session, its log level and what it verifies. */
class SessionHelper {
    private Object owner;
    private Object listener;
    private byte[] bytes = Bytes.EMPTY;
    private byte[] sourceBytes = Bytes.EMPTY;
    private int logLevel = 1;
    private boolean verifyHeaders = true;
    private boolean validatePGPParams = true;

    SessionHelper(Object owner, Object listener) {
        this.owner = owner;
        this.listener = listener;
    }

    /**
     * The array reference is stored as given, so later writes to the caller's array show here.
     */
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public void setSourceBytes(byte[] bytes) {
        this.sourceBytes = bytes;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public boolean isVerifyHeaders() {
        return verifyHeaders;
    }

    public void setVerifyHeaders(boolean verifyHeaders) {
        this.verifyHeaders = verifyHeaders;
    }

    public boolean isValidatePGPParams() {
        return validatePGPParams;
    }

    public void setValidatePGPParams(boolean validatePGPParams) {
        this.validatePGPParams = validatePGPParams;
    }
}
