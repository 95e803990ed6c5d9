package BelriVel;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from jars and folders.
 */
class UrlClassLoaderBase extends URLClassLoader {

    UrlClassLoaderBase(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }
}
