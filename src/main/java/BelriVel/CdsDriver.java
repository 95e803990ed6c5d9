package BelriVel;

public class CdsDriver extends BaseDialect {


    public CdsDriver(ConnectionProperties config) {
        super(config);
    }


    @Override
    public String getName() {
        return "CDS";
    }


    @Override
    protected void initialize(boolean parent) throws Exception {
        super.initialize(parent);
        // Runs after the base initialization, so the options created here replace any set there,
        // with CDS mode switched on.
        initConnection();
    }


    /**
     * Tells whether the given value names the CDS driver.
     * @param jdbcUrl the url.
     * @return true if it matches, else false.
     */
    public static boolean isCdsUrl(String jdbcUrl) {
        boolean isValidUrl = false;

        if (!StringUtil.isNullOrEmpty(jdbcUrl)) {
            // Either prefix is accepted. A null or empty value yields false.
            isValidUrl = StringUtil.matchesPrefix(jdbcUrl, "CDS")
                    || StringUtil.matchesPrefix(jdbcUrl, "cdata.jdbc.cds.CDSDriver");
        }

        return isValidUrl;
    }


    private void initConnection() {
        this.options = createOptions();
        this.options.cdsMode = true;
    }
}
