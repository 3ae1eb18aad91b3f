package ro.dalvetec.exml.editor;

/**
 * A message for the editor's status bar.
 */
public class StatusMessage {

  /**
   * All fields are final, so a message never changes after it is made.
   */
  private final String text;

  private final boolean transientMessage;

  private final int severity;

  /**
   * @param text The text.
   * @param transientMessage Whether it goes away by itself.
   * @param severity 0 for information, 2 for an error.
   */
  public StatusMessage(String text, boolean transientMessage, int severity) {
    this.text = text;
    this.transientMessage = transientMessage;
    this.severity = severity;
  }

  public String getText() {
    return text;
  }

  public int getSeverity() {
    return severity;
  }
}
