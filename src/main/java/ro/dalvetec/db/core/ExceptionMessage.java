package ro.dalvetec.db.core;

/**
 * A {@link DBMessage} that tells of an error.
 */
public class ExceptionMessage extends DBMessage {

  /**
   * Severity is always 2; the text is the exception's message.
   */
  public ExceptionMessage(Exception e, String title) {
    super(e, title);
  }
}
