package ro.dalvetec.db.core;

/**
 * A {@link DBMessage} under the name the XML database nodes use.
 */
public class Message extends DBMessage {

  public Message(int severity, String text, String title) {
    super(severity, text, title);
  }

  /**
   * Severity 2, the text taken from the exception's message.
   */
  public Message(Exception e, String title) {
    super(e, title);
  }
}
