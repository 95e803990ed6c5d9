package BelriVel;

/** The URLs and filter values of Microsoft Graph requests. */
public class GraphUrlUtil {

    /** The Url connection property, ending in "/"; else the v1.0 service of the Office 365 environment. */
    public static String getBaseUrl(EngineConnection connection) {
        String url = connection.getProperty("Url");
        // A null or empty Url falls back to "v1.0/" appended to the environment's base URL.
        if (OsUtils.isNullOrEmpty(url))
            return EnvironmentEndpoints.getBaseUrl(connection.getProperty("Office365Environment")) + "v1.0/";
        // The trailing "/" is added only when it is missing, so relative paths join onto the URL
        // directly.
        return url.endsWith("/") ? url : url + "/";
    }

    /** The value of a date comparison as the service takes it: a datetimeoffset'...' literal as its date and time. */
    public static ValueExpression adjustDateValue(ValueExpression value, ComparisonOperator operator) {
        String text = value.getText();
        if (text == null || !text.startsWith("datetimeoffset'") || !text.endsWith("'"))
            return value;
        // The operator does not change the result. datetimeoffset'X' becomes the string X, and any
        // other text is returned unchanged.
        return new ValueExpression(new ExprNode(DataType.STRING, text.substring("datetimeoffset'".length(), text.length() - 1)));
    }
}
