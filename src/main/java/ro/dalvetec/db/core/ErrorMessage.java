package ro.dalvetec.db.core;

/**
 * An error {@link DBMessage}.
 */
public class ErrorMessage extends DBMessage {

  public ErrorMessage(Exception e, String title) {
    super(e, title);
  }
}
