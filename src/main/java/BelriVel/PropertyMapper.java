package BelriVel;

/** Copies connection properties to the parameters of an EWS request. */
public class PropertyMapper {
    /**
     * Names are looked up as written and set lower-cased, e.g. Pagesize becomes pagesize.
     */
    public static final String[] DEFAULT_MAPPING = { "Pagesize", "BodyType", "IncludeContent", "Timeout", "__HttpTestFile" };

    /** Sets each named property that the connection has, under its lower-cased name. */
    public static void applyProperties(EngineConnection connection, RecordSet rs, String[] names) throws ConnectorException {
        for (String name : names) {
            String value = connection.get(name);
            // Missing or empty values are not set at all.
            if (!OsUtils.isNullOrEmpty(value)) {
                rs.setValue(name.toLowerCase(), value);
            }
        }
    }
}
