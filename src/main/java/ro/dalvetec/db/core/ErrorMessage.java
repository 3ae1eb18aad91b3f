/*
 * Carries a message for the user, built either from a severity, text and title or from an
 * exception.
 */
package ro.dalvetec.db.core;

/**
 * An error {@link DBMessage}.
 */
public class ErrorMessage extends DBMessage {

  public ErrorMessage(int severity, String text, String title) {
    super(severity, text, title);
  }

  /**
   * DBMessage gives this message severity 2 and the exception's own message as its text.
   */
  public ErrorMessage(Exception e, String title) {
    super(e, title);
  }
}
