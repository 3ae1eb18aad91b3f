package ro.dalvetec.db.actions;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Opens a document's URL in the program's editor; here the editor shows the document's text.
 */
public class UrlOpener {

  private static PrintStream editor = System.out;

  /**
   * @param out Where opened documents are shown.
   */
  public static void setEditor(PrintStream out) {
    editor = out;
  }

  /**
   * @param url The document's URL.
   * @param contentType Its type, e.g. <code>text/xsd</code>.
   */
  public void open(URL url, String contentType) throws IOException {
    try (InputStream in = url.openStream()) {
      editor.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
