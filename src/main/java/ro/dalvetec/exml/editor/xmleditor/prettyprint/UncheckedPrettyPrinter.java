package ro.dalvetec.exml.editor.xmleditor.prettyprint;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * {@link PrettyPrintUtil} for callers that declare no I/O errors: they are rethrown unchecked.
 */
public final class UncheckedPrettyPrinter {

  private UncheckedPrettyPrinter() {
  }

  /**
   * @return The XML text, indented.
   * @throws UncheckedIOException If the text is not well-formed XML.
   */
  public static String format(String xml) {
    try {
      return PrettyPrintUtil.format(xml);
    } catch (IOException e) {
      // The IOException is kept as the cause, so its message and the PrettyPrintException under it
      // stay reachable.
      throw new UncheckedIOException(e);
    }
  }
}
