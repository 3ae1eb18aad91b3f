package ro.dalvetec.db.nxd;

import java.io.IOException;
import java.net.URL;

/**
 * Opens a database URL in the editor.
 */
public interface UrlOpener {

  /**
   * @param url The URL of a resource or schema of the session.
   * @param contentType Its content type, e.g. <code>text/xsd</code>.
   */
  void open(URL url, String contentType) throws IOException;
}
