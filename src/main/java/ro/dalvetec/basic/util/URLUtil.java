package ro.dalvetec.basic.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Names as they stand in URI paths.
 */
public final class URLUtil {

  private URLUtil() {
  }

  /**
   * Percent-encodes a name for a URI path, keeping '/'.
   *
   * @param name The name, can be <code>null</code>.
   * @param keepSlashes <code>true</code> to leave '/' as it is.
   * @return The encoded name, <code>null</code> for <code>null</code>.
   */
  public static String correct(String name, boolean keepSlashes) {
    if (name == null) {
      return null;
    }
    // URLEncoder writes spaces as '+', which a path reads as a plus; a real '+' is already %2B.
    String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    // Example: "a b/c" gives "a%20b/c", or "a%20b%2Fc" without keepSlashes.
    return keepSlashes ? encoded.replace("%2F", "/") : encoded;
  }

  /**
   * @param name A percent-encoded name.
   * @return The decoded name.
   */
  public static String uncorrect(String name) {
    // Keeps a literal '+', which URLDecoder would otherwise turn into a space: "a+b" stays "a+b".
    return name == null ? null : URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  /**
   * @param file A local file.
   * @return Its <code>file:</code> URL, with an encoded path.
   */
  public static URL correct(File file) throws MalformedURLException {
    return file.toURI().toURL();
  }
}
