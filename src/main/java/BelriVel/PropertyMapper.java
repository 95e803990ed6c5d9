package BelriVel;

/** Copies connection properties to the parameters of an EWS request. */
public class PropertyMapper {
    public static final String[] DEFAULT_MAPPING = { "Pagesize", "BodyType", "IncludeContent", "Timeout" };

    public static void applyProperties(ConnectionProperties2 connection, RecordSet rs, String[] names) throws ServiceException {
        throw new UnsupportedOperationException("PropertyMapper.applyProperties: group H (spec section 1.10).");
    }
}
