package ro.dalvetec.db.core;

/**
 * {@link DBMessage} under the name the newer nodes use.
 */
public class DbMessage extends DBMessage {

  public DbMessage(int severity, String text, String title) {
    super(severity, text, title);
  }

  public DbMessage(Exception e, String title) {
    super(e, title);
  }
}
