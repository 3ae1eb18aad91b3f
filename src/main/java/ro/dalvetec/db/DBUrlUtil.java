package ro.dalvetec.db;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Builds the editor's URLs of database resources.
 */
public final class DBUrlUtil {

  private DBUrlUtil() {
  }

  /**
   * @param info The connection.
   * @param dbPath The path in the database, e.g. <code>db/a/x.xml</code>.
   * @return The URL, e.g. <code>nxd:/db/a/x.xml</code>, read through the connection's JDBC session.
   */
  public static URL createURL(DBConnectionInfo info, String dbPath) throws MalformedURLException {
    // Leading slashes are dropped, so "/db/a/x.xml" and "db/a/x.xml" give one URL.
    return DbUtil.resolveUrl(info, dbPath.replaceFirst("^/+", ""), true);
  }
}
