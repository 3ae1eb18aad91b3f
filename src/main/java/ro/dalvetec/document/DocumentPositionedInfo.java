package ro.dalvetec.document;

/**
 * An error or warning at a place in a document.
 */
public class DocumentPositionedInfo {

  /**
   * Severity is fixed at construction, while message, position and document can be changed later.
   */
  private final int severity;

  private String message;

  /**
   * Line and column stay 0 until set, which the getters document as unknown.
   */
  private int line;

  private int column;

  /**
   * This stays null when the two-argument constructor is used and setSystemID is never called.
   */
  private String systemID;

  /**
   * @param severity 1 for a warning, 2 for an error.
   * @param message The message.
   */
  public DocumentPositionedInfo(int severity, String message) {
    this.severity = severity;
    this.message = message;
  }

  /**
   * @param severity 1 for a warning, 2 for an error.
   * @param message The message.
   * @param systemID The document.
   */
  public DocumentPositionedInfo(int severity, String message, String systemID) {
    this(severity, message);
    this.systemID = systemID;
  }

  /**
   * Marks the problem as reported by the engine; all problems are shown alike here.
   */
  public void setFromEngine(boolean fromEngine) {
  }

  public int getSeverity() {
    return severity;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * @return The line, from 1; 0 when not known.
   */
  public int getLine() {
    return line;
  }

  public void setLine(int line) {
    this.line = line;
  }

  /**
   * @return The column, from 1; 0 when not known.
   */
  public int getColumn() {
    return column;
  }

  public void setColumn(int column) {
    this.column = column;
  }

  public String getSystemID() {
    return systemID;
  }

  public void setSystemID(String systemID) {
    this.systemID = systemID;
  }
}
