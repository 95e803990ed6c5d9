/*
 * Dialect for SageIntacct that takes the base session options with enabled forced to true and
 * reports a fixed product name.
 */
package BelriVel;

public class SageIntacctProvider extends BaseDialect {

    public SageIntacctProvider(ConnectionProperties cfg) {
        super(cfg);
    }

    /**
     * Null or empty gives false; otherwise any string containing "sageintacct" in any case
     * matches.
     */
    public static boolean isSageIntacct(String dialect) {
        return !StringUtil.isNullOrEmpty(dialect) && (
                StringUtil.containsIgnoreCase(dialect, "sageintacct")
                        || StringUtil.containsIgnoreCase(dialect, "cdata.jdbc.sageintacct.SageIntacctDriver"));
    }

    @Override
    public SessionOptions getConfig() {
        SessionOptions opts = super.getConfig();
        opts.enabled = true;
        return opts;
    }

    @Override
    public String getProductName() {
        return "SageIntacct";
    }
}
