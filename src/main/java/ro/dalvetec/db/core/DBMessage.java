package ro.dalvetec.db.core;

/**
 * A message for the user.
 */
public class DBMessage {

  private final int severity;

  private final String text;

  private final String title;

  /**
   * @param severity 1 for information, 2 for an error.
   * @param text The text.
   * @param title The title, can be <code>null</code>.
   */
  public DBMessage(int severity, String text, String title) {
    this.severity = severity;
    this.text = text;
    this.title = title;
  }

  /**
   * An error message.
   *
   * @param e The error.
   * @param title The title, can be <code>null</code>.
   */
  public DBMessage(Exception e, String title) {
    // A null exception message becomes the text, printed as "null" by toString.
    this(2, e.getMessage(), title);
  }

  @Override
  public String toString() {
    // Severity 2 or more reads Error, below it Info; e.g. 2, "x", "Load" gives "Error (Load): x".
    return (severity >= 2 ? "Error" : "Info") + (title == null ? "" : " (" + title + ")") + ": " + text;
  }
}
