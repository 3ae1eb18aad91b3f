package ro.dalvetec.P;

import ro.dalvetec.document.DocumentPositionedInfo;

/**
 * A {@link DocumentPositionedInfo} under the names the Berkeley DB XML parts use.
 */
public class X extends DocumentPositionedInfo {

  public X(int severity, String message) {
    super(severity, message);
  }

  public X(int severity, String message, String systemId) {
    super(severity, message);
    setSystemID(systemId);
  }

  public void A(int line) {
    setLine(line);
  }

  public void G(int column) {
    setColumn(column);
  }

  public void A(String systemId) {
    setSystemID(systemId);
  }

  public void B(String message) {
    setMessage(message);
  }

  /**
   * Marks the problem as reported by the engine; all problems are shown alike here.
   */
  public void A(boolean fromEngine) {
  }

  public String B() {
    return getMessage();
  }

  public int A() {
    return getLine();
  }

  public int J() {
    return getColumn();
  }

  public String C() {
    return getSystemID();
  }
}
