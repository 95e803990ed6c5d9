package BelriVel;

/**
 * Casts a value read from a source to the Java type a column or a getter asks for.
 */
public interface ValueCaster {

    Object cast(Object value, ExecOptions options) throws Exception;
}
