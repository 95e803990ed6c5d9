/*
 * Reads a parameter by table and row number, and sets one by table and parameter name.
 */
package BelriVel;

public interface ValueResolver {
   ParameterValue getParameter(String table, int rowNum) throws ServiceException;

   void setParameter(String table, String parameter, String value) throws ServiceException;
}
