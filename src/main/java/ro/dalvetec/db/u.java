package ro.dalvetec.db;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * {@link PathUtils} under the names the obfuscated sessions use.
 */
public final class u {

  private u() {
  }

  /**
   * @return The URL of a resource path.
   */
  public static URL l(DBConnectionInfo info, String path) throws MalformedURLException {
    return PathUtils.createUrl(info, path);
  }

  /**
   * @return The URL of a registered XML schema.
   */
  public static URL ab(DBConnectionInfo info, String path, boolean encode) throws MalformedURLException {
    return PathUtils.getSchemaUrl(info, path, encode);
  }

  /**
   * @return The text as one segment of a URL's path.
   */
  public static String ob(String name) {
    return PathUtils.encodeName(name);
  }
}
