package BelriVel;

import java.net.URL;

/**
 * Looks in its own URLs before asking the parent, which reverses the usual parent-first
 * delegation.
 */
final class ChildFirstClassLoader extends UrlClassLoaderBase {

    ChildFirstClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    public final Class<?> loadClass(String name, boolean resolve)
            throws ClassNotFoundException {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            int i = name.lastIndexOf('.');
            if (i != -1) {
                sm.checkPackageAccess(name.substring(0, i));
            }
        }

        // Locking per class name keeps two threads from defining the same class at once.
        synchronized (getClassLoadingLock(name)) {
            // First, check whether the class has already been loaded.
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                // Let's try to load it from our repository
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    // not found, so use super.loadClass
                }
            }

            // Not found in the repository, nor in the cache.
            if (c == null) {
                // The parent is asked only when findLoadedClass and findClass both come up empty.
                c = super.loadClass(name, resolve);
            }

            return c;
        }
    }
}
