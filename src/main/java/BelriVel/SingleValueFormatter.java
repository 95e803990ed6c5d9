/*
 * Adapts a one-value format to an array of attribute values. More than one value, no value, or a
 * null first value is rejected. Every failure, including these rejections and errors from format,
 * is rethrown as a ServiceException carrying the formatter's type name and the message.
 */
package BelriVel;

public abstract class SingleValueFormatter {
   public abstract String format(String value, String[] args) throws EngineException;

   public String formatValues(String[] values, String[] args) throws ServiceException {
      try {
         if (values.length > 1) {
            throw new ServiceException(OsUtils.getTypeName(this), "This formatter accepts only single valued attributes.");
         } else if (values.length < 1 || values[0] == null) {
            throw new ServiceException(OsUtils.getTypeName(this), "The attribute does not exist. This formatter cannot be called with nonexistent attributes.");
         } else {
            return this.format(values[0], args);
         }
      } catch (Exception e) {
         throw new ServiceException(OsUtils.getTypeName(this), OsUtils.getErrorMessage(e));
      }
   }
}
