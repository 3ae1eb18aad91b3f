package ro.dalvetec.db.nxd;

import java.net.URL;

/**
 * The editor's URLs of native XML database resources: <code>nxd:/db/a/x.xml</code>.
 */
public final class NXDURLConnection {

  /**
   * The scheme of these URLs.
   */
  public static final String PROTOCOL = "nxd";

  /**
   * A URL taken apart.
   */
  public static class ParsedUrl {

    /**
     * The database path, e.g. <code>db/a/x.xml</code>.
     */
    public final String path;

    ParsedUrl(String path) {
      this.path = path;
    }
  }

  private NXDURLConnection() {
  }

  /**
   * @param url A URL.
   * @return Its parts, or <code>null</code> when it is not a database URL.
   */
  public static ParsedUrl parseUrl(URL url) {
    return PROTOCOL.equals(url.getProtocol()) ? new ParsedUrl(url.getPath().replaceFirst("^/+", "")) : null;
  }
}
