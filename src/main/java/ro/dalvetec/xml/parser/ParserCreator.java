package ro.dalvetec.xml.parser;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;

/**
 * Creates XML parsers.
 */
public final class ParserCreator {

  private ParserCreator() {
  }

  /**
   * @return A DOM builder that reads no external entity or DTD: each resolves to empty text.
   */
  public static DocumentBuilder newDocumentBuilderFakeResolver() throws ParserConfigurationException {
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    // An empty source, not null, stops the parser's default lookup of the system ID, so no file or
    // network resource is read.
    builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
    return builder;
  }
}
