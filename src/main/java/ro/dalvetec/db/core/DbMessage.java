package ro.dalvetec.db.core;

/**
 * {@link DBMessage} under the name the DB2 schema nodes (<code>ro.dalvetec.db.xsr.db2</code>) use.
 */
public class DbMessage extends DBMessage {

  public DbMessage(int severity, String text, String title) {
    super(severity, text, title);
  }

  /**
   * Error message: severity 2, text from the exception.
   */
  public DbMessage(Exception e, String title) {
    super(e, title);
  }
}
