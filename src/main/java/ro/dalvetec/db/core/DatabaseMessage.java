package ro.dalvetec.db.core;

/**
 * A {@link DBMessage} under the name the collection nodes use.
 */
public class DatabaseMessage extends DBMessage {

  public DatabaseMessage(int severity, String text, String title) {
    super(severity, text, title);
  }

  /**
   * Severity 2, the text taken from the exception's message.
   */
  public DatabaseMessage(Exception e, String title) {
    super(e, title);
  }
}
