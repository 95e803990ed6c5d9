package BelriVel;

/** Base of the log settings: its owner's variables are its tokens, and what its file logger writes goes to logBytes. */
abstract class LogBase implements LogTarget, LogSupport {
    public static final byte[] EMPTY_BYTES = Bytes.EMPTY;
    protected Object logListener;

    LogBase(Object logListener) {
        this.logListener = logListener;
    }

    public boolean appendVariable(StringBuffer result, String name) {
        return formatToken(result, name);
    }

    public void write(String extension, byte[] bytes) {
        logBytes(extension, bytes);
    }

    protected String processSetting(SettingRequest input) throws SettingException {
        throw new SettingException("Unknown setting: " + input.getName());
    }
}
