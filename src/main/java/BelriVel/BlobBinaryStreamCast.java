package BelriVel;

import java.sql.Blob;

/**
 * The Blob Binary Stream is used to get a java.io.InputStream of a blob object.
 */
class BlobBinaryStreamCast implements ValueCast {
    
    @Override
    public Object cast(Object value, ExecOptions exec) throws Exception {
        if (value == null) {
          return null;
        }

        // Only Blob values are converted to a stream; any other non-null value is returned
        // unchanged.
        try {
          if (value instanceof Blob) {
            return ((Blob) value).getBinaryStream();
          } else {
            return value;
          }
        } catch (Exception e) {
          // Driver errors are rethrown under this cast's name, and only their message text is
          // kept.
          throw new OperationException("Blob2BinaryStreamCast", e.getMessage());
        }
    }
}
