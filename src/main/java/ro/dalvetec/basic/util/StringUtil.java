package ro.dalvetec.basic.util;

import java.nio.charset.Charset;

/**
 * Text helpers.
 */
public final class StringUtil {

  private StringUtil() {
  }

  /**
   * @param text The text.
   * @param charsetName The charset's name or alias, e.g. <code>UTF8</code>.
   * @return The text's bytes in that charset.
   */
  public static byte[] convertStringToByteArray(String text, String charsetName) {
    // An unknown charset name throws; characters the charset cannot hold become its replacement
    // bytes.
    return text.getBytes(Charset.forName(charsetName));
  }
}
