package BelriVel;

/** The settings of an EDI standard: its version, name and data file. */
public class EdiSettingsBase {
    protected String version;
    protected String standard;
    protected String fileName;

    public EdiSettingsBase(String version, String standard, String fileName) {
        this.version = version;
        this.standard = standard;
        this.fileName = fileName;
    }
}
