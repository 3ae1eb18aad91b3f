package ro.dalvetec.db;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The {@link PathUtils} of schema URLs under the names the schema nodes use.
 */
public final class UrlUtil {

  /**
   * Only static helpers, so no instance is ever made.
   */
  private UrlUtil() {
  }

  public static String encode(String name) {
    return PathUtils.encodeName(name);
  }

  /**
   * @see PathUtils#getSchemaUrl(DBConnectionInfo, String, boolean)
   */
  public static URL createUrl(DBConnectionInfo info, String path, boolean encode) throws MalformedURLException {
    // Passes the arguments to PathUtils unchanged, its MalformedURLException included.
    return PathUtils.getSchemaUrl(info, path, encode);
  }
}
