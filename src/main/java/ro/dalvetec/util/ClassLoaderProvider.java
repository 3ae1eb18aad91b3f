package ro.dalvetec.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out the class loaders of drivers, one for each list of jar files. A driver's own classes are taken from
 * its jars before the program's, so a driver can bring other versions of libraries the program also uses; the
 * Java platform's classes and APIs (<code>java.*</code>, <code>javax.*</code>) are the program's.
 */
public class ClassLoaderProvider {

  private static final ClassLoaderProvider INSTANCE = new ClassLoaderProvider();

  /**
   * Lists with the same paths in the same order share one loader, while another order makes
   * another loader.
   */
  private final Map<List<String>, ClassLoader> loaders = new HashMap<>();

  /**
   * @return The shared instance.
   */
  public static ClassLoaderProvider getInstance() {
    return INSTANCE;
  }

  /**
   * @param parent The loader of the program's classes.
   * @param libraries The paths of the driver's jar files.
   * @param flags Not used.
   * @return The class loader over the jar files, made on the first request.
   */
  public synchronized ClassLoader requestClassLoader(ClassLoader parent, List<String> libraries, int flags) {
    // For a list already seen, the parent given here is ignored and the first caller's parent
    // stays.
    return loaders.computeIfAbsent(libraries, key -> new DriverClassLoader(urls(key), parent));
  }

  private static URL[] urls(List<String> libraries) {
    URL[] urls = new URL[libraries.size()];
    for (int n = 0; n < urls.length; n++) {
      try {
        // Relative paths are resolved against the working directory.
        urls[n] = new File(libraries.get(n)).toURI().toURL();
      } catch (IOException e) {
        // The lambda in computeIfAbsent cannot throw a checked exception, so it is rethrown
        // unchecked.
        throw new UncheckedIOException(e);
      }
    }
    return urls;
  }

  private static class DriverClassLoader extends URLClassLoader {

    DriverClassLoader(URL[] urls, ClassLoader parent) {
      super(urls, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      // Platform classes come from the parent first, so the driver and the program share one
      // java.sql type.
      if (name.startsWith("java.") || name.startsWith("javax.")) {
        return super.loadClass(name, resolve);
      }
      // This is the same per-name lock the default loadClass uses, so two threads cannot define
      // one class twice.
      synchronized (getClassLoadingLock(name)) {
        Class<?> loaded = findLoadedClass(name);
        if (loaded == null) {
          try {
            // The driver's jars are searched before the parent.
            loaded = findClass(name);
          } catch (ClassNotFoundException e) {
            // A class not in the jars is looked up through the parent as usual.
            return super.loadClass(name, resolve);
          }
        }
        if (resolve) {
          resolveClass(loaded);
        }
        return loaded;
      }
    }
  }
}
