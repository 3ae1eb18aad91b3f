package ro.dalvetec.xml.transformer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import ro.dalvetec.document.DocumentPositionedInfo;

/**
 * Collects the errors an engine reports on a document.
 */
public class ErrorListBuilder {

  private final String systemId;

  private final List<DocumentPositionedInfo> errors = new ArrayList<>();

  /**
   * @param systemId The document.
   * @param engineName The engine that reports.
   * @param scenario The transformation scenario, can be <code>null</code>.
   */
  public ErrorListBuilder(String systemId, String engineName, Object scenario) {
    this.systemId = systemId;
  }

  /**
   * Adds an error at the place its locator tells, or at the document when it has none.
   */
  public void addError(int severity, TransformerException e) {
    DocumentPositionedInfo info = new DocumentPositionedInfo(severity, e.getMessage());
    SourceLocator locator = e.getLocator();
    // A locator with no system ID falls back to the builder's document.
    info.setSystemID(locator == null || locator.getSystemId() == null ? systemId : locator.getSystemId());
    if (locator != null) {
      // A locator reports -1 when the line or column is unknown, unlike the 0 a missing locator
      // leaves.
      info.setLine(locator.getLineNumber());
      info.setColumn(locator.getColumnNumber());
    }
    errors.add(info);
  }

  public List<DocumentPositionedInfo> getErrors() {
    // This is the live list, so later addError calls show in it.
    return errors;
  }
}
