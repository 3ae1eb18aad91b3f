package ro.dalvetec.db.actions;

import java.io.IOException;
import java.net.URL;

/**
 * Opens a document's URL in the program's editor, as the open actions hold it: through
 * {@link ro.dalvetec.db.xsr.db2.UrlOpener}.
 */
public class UrlOpener {

  /**
   * @param url The document's URL.
   * @param contentType Its type, e.g. <code>text/xsd</code>.
   */
  public void open(URL url, String contentType) throws IOException {
    ro.dalvetec.db.xsr.db2.UrlOpener.open(url, contentType);
  }
}
