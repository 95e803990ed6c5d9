/*
 * Looks up a class or an object by name, failing with ServiceException.
 */
package BelriVel;

public interface ServiceResolver {
    Class<?> findClass(String name) throws ServiceException;

    Object findObject(String name) throws ServiceException;
}
