package ro.dalvetec.exml.editor.xmleditor.prettyprint;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * {@link PrettyPrintUtil} under the name the obfuscated sessions use.
 */
public final class g {

  private g() {
  }

  /**
   * @return The XML text, indented.
   */
  public static String p(String xml) {
    try {
      return PrettyPrintUtil.format(xml);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
