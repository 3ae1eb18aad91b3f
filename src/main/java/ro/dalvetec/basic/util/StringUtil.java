package ro.dalvetec.basic.util;

import java.io.UnsupportedEncodingException;

/**
 * Text helpers.
 */
public final class StringUtil {

  private StringUtil() {
  }

  /**
   * @param text A text.
   * @param charsetName A charset, by its Java name or an alias (e.g. <code>UTF8</code>).
   * @return The text's bytes in that charset.
   */
  public static byte[] convertStringToByteArray(String text, String charsetName) throws UnsupportedEncodingException {
    return text.getBytes(charsetName);
  }
}
