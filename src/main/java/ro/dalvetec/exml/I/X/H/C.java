package ro.dalvetec.exml.I.X.H;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.exml.editor.xmleditor.prettyprint.PrettyPrinter;

/**
 * The {@link PrettyPrinter} under the name the Berkeley DB XML parts use.
 */
public final class C {

  private C() {
  }

  /**
   * @return The text indented when it is one XML document, else the text as it is.
   */
  public static String A(String text) {
    try {
      // A quiet check first: the printer's parser reports what is not a document on the console.
      SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(text)), new DefaultHandler());
      return PrettyPrinter.format(text);
    } catch (Exception e) {
      return text;
    }
  }
}
