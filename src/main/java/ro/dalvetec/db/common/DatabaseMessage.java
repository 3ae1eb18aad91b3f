package ro.dalvetec.db.common;

/**
 * A {@link ro.dalvetec.db.core.DatabaseMessage} under the name the JDBC trees use.
 */
public class DatabaseMessage extends ro.dalvetec.db.core.DatabaseMessage {

  public DatabaseMessage(int severity, String text, String title) {
    super(severity, text, title);
  }

  /**
   * Severity 2 (error), the text taken from the exception's message.
   */
  public DatabaseMessage(Exception e, String title) {
    super(e, title);
  }
}
