package ro.dalvetec.db.xsr.db2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

/**
 * Opens database URLs in the program's editor.
 */
public final class UrlOpener {

  /**
   * The editor: it is given the content type and the text of each URL opened. The start sets it.
   */
  public static volatile BiConsumer<String, String> editor = (contentType, text) -> { };

  /**
   * The constructor is private because the class is used only through its static members.
   */
  private UrlOpener() {
  }

  /**
   * Reads a URL and shows its text in the editor.
   *
   * @param contentType The content type, e.g. <code>text/xsd</code>.
   */
  public static void open(URL url, String contentType) throws IOException {
    // The whole stream is read into memory and decoded as UTF-8 whatever the content type is. The
    // stream is closed even if the editor throws.
    try (InputStream in = url.openStream()) {
      editor.accept(contentType, new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
