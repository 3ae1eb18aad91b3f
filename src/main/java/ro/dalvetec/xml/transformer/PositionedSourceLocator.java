/*
 * Fixed place in a document for JAXP error reporting: the constructor stores line, column and
 * system ID unchecked, and the SourceLocator getters return them unchanged, with the public ID
 * always null.
 */
package ro.dalvetec.xml.transformer;

import javax.xml.transform.SourceLocator;

/**
 * A place in a document: line, column and system ID.
 */
public class PositionedSourceLocator implements SourceLocator {

  private final int line;

  private final int column;

  private final String systemId;

  public PositionedSourceLocator(int line, int column, String systemId) {
    this.line = line;
    this.column = column;
    this.systemId = systemId;
  }

  public String getPublicId() {
    return null;
  }

  public String getSystemId() {
    return systemId;
  }

  public int getLineNumber() {
    return line;
  }

  public int getColumnNumber() {
    return column;
  }
}
