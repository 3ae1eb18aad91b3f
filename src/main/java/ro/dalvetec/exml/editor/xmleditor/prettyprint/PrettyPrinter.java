package ro.dalvetec.exml.editor.xmleditor.prettyprint;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;


/**
 * Indents XML.
 */
public final class PrettyPrinter {

  private PrettyPrinter() {
  }

  /**
   * @param xml An XML document.
   * @return The document indented.
   * @throws IOException If the text is not well-formed.
   */
  public static String format(String xml) throws IOException {
    try {
      // The options are an empty string, which prettyPrint does not read.
      return prettyPrint(new StringReader(xml), "");
    } catch (PrettyPrintException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * @return The text indented when it is one XML document, else the text as it is.
   */
  public static String formatIfWellFormed(String text) {
    try {
      // A quiet check first: the printer's parser reports what is not a document on the console.
      SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(text)), new DefaultHandler());
      return format(text);
    } catch (Exception e) {
      return text;
    }
  }

  /**
   * @param xml An XML document.
   * @param options Not used.
   * @return The document indented.
   * @throws PrettyPrintException If the text is not well-formed.
   */
  public static String prettyPrint(Reader xml, String options) throws PrettyPrintException {
    try {
      // With no stylesheet, this transformer copies the input, and only the output properties
      // below change the text.
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      // This is a processor-specific key. JAXP has a processor ignore a namespaced key it does not
      // know, so another factory may keep its own indent.
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      // The XML declaration is left out of the output.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter out = new StringWriter();
      transformer.transform(new StreamSource(xml), new StreamResult(out));
      return out.toString();
    } catch (TransformerException e) {
      throw new PrettyPrintException(e);
    }
  }

  /**
   * @param xml An XML document.
   * @param options The formatting options, <code>null</code> for the defaults.
   * @return The document indented.
   * @throws PrettyPrintException If the document cannot be read or is not well-formed.
   */
  public static String format(Reader xml, String options) throws PrettyPrintException {
    return prettyPrint(xml, options);
  }
}
