package ro.dalvetec.exml.editor.xmleditor.prettyprint;

import java.io.IOException;


/**
 * {@link PrettyPrinter} for callers that handle I/O errors only.
 */
public final class PrettyPrintUtil {

  private PrettyPrintUtil() {
  }

  /**
   * @throws IOException If the text is not well-formed XML.
   */
  public static String format(String xml) throws IOException {
    // A PrettyPrintException from the printer reaches the caller as an IOException.
    return PrettyPrinter.format(xml);
  }
}
