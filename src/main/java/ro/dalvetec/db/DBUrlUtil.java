package ro.dalvetec.db;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import ro.dalvetec.db.nxd.NXDURLConnection;

/**
 * Builds the editor's URLs of database resources.
 */
public final class DBUrlUtil {

  /**
   * Database URLs are opened through their session, not through this handler.
   */
  private static final URLStreamHandler HANDLER = new URLStreamHandler() {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
      throw new IOException("Open " + url + " through its database session");
    }
  };

  private DBUrlUtil() {
  }

  /**
   * @param info The connection.
   * @param dbPath The path in the database, e.g. <code>db/a/x.xml</code>.
   * @return The URL, e.g. <code>nxd:/db/a/x.xml</code>.
   */
  public static URL createURL(DBConnectionInfo info, String dbPath) throws MalformedURLException {
    return new URL(NXDURLConnection.PROTOCOL, "", -1, "/" + dbPath.replaceFirst("^/+", ""), HANDLER);
  }
}
