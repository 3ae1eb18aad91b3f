package ro.dalvetec.db.xsr.db2;

import java.io.IOException;
import java.net.URL;

/**
 * {@link ro.dalvetec.db.actions.UrlOpener} as the DB2 nodes call it.
 */
public final class UrlOpener {

  private UrlOpener() {
  }

  /**
   * Opens a URL in the program's editor.
   *
   * @param contentType The content type, e.g. <code>text/xsd</code>.
   */
  public static void open(URL url, String contentType) throws IOException {
    new ro.dalvetec.db.actions.UrlOpener().open(url, contentType);
  }
}
