package ro.dalvetec.exml.editor.xmleditor.prettyprint;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import ro.dalvetec.basic.io.IOUtil;

/**
 * Indents XML.
 */
public final class PrettyPrinter {

  private PrettyPrinter() {
  }

  /**
   * @param xml An XML document.
   * @return The document indented.
   * @throws TransformerException If the text is not well-formed.
   */
  public static String format(String xml) throws TransformerException {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter out = new StringWriter();
    transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
    return out.toString();
  }

  /**
   * @param xml An XML document.
   * @param options The formatting options, <code>null</code> for the defaults.
   * @return The document indented.
   * @throws PrettyPrintException If the document cannot be read or is not well-formed.
   */
  public static String format(Reader xml, String options) throws PrettyPrintException {
    try {
      return format(IOUtil.read(xml).toString());
    } catch (IOException | TransformerException e) {
      throw new PrettyPrintException(e);
    }
  }
}
