/*
 * Recognises Sybase connections by their URL and reports which Sybase type names are treated as
 * unsigned.
 */
package BelriVel;

/**
 * Sybase-specific SQL dialect adapter.
 */
public class SybaseDialect extends BaseDialect {

    public SybaseDialect(ConnectionProperties configInfo) {
        super(configInfo);
    }

    @Override
    public String getProductName() {
        return "Sybase";
    }

    /**
     * A URL matches when it contains "sybase" in any letter case; null or empty gives false.
     */
    public static boolean isSybaseUrl(String url) {
        if (StringUtil.isNullOrEmpty(url)) {
            return false;
        }
        return StringUtil.containsIgnoreCase(url, "sybase")
                || StringUtil.containsIgnoreCase(url, "cdata.jdbc.sybase.SybaseDriver");
    }

    @Override
    protected boolean isUnsignedType(String typeName) {
        // Names are compared ignoring case; TINYINT is listed among the unsigned types, and any
        // name not listed gives false.
        if (StringUtil.equalsIgnoreCase(typeName, "UNSIGNED BIGINT")) {
            return true;
        }
        if (StringUtil.equalsIgnoreCase(typeName, "UNSIGNED INT")
                || StringUtil.equalsIgnoreCase(typeName, "UNSIGNED INTEGER")) {
            return true;
        }
        if (StringUtil.equalsIgnoreCase(typeName, "TINYINT")) {
            return true;
        }
        return false;
    }

}
