package ro.dalvetec.db;

import java.net.MalformedURLException;
import java.net.URL;

import ro.dalvetec.basic.util.URLUtil;

/**
 * {@link URLUtil} and {@link DBUrlUtil} under the names the Berkeley DB XML parts use.
 */
public final class N {

  private N() {
  }

  /**
   * @return The name encoded as one segment of a path.
   */
  public static String K(String name) {
    return URLUtil.correct(name, false);
  }

  /**
   * @return The name that {@link #K(String)} encoded.
   */
  public static String E(String name) {
    return URLUtil.uncorrect(name);
  }

  /**
   * @param info The connection.
   * @param path The path in the database.
   * @param unused Not used.
   * @return The editor's URL of the path.
   */
  public static URL A(DBConnectionInfo info, String path, boolean unused) throws MalformedURLException {
    return DBUrlUtil.createURL(info, path);
  }
}
