package ro.dalvetec.db.exceptions;

/**
 * A connector could not do what was asked of it.
 */
public class DBConnectorException extends Exception {

  /**
   * @param cause The failure.
   * @param source The session or node that failed.
   */
  public DBConnectorException(Exception cause, Object source) {
    // The cause's message becomes this exception's message, so a null cause throws
    // NullPointerException.
    super(cause.getMessage(), cause);
  }

  /**
   * @param message The message.
   * @param helpTopicId The help topic that tells how to set the connection up.
   */
  public DBConnectorException(String message, String helpTopicId) {
    super(message);
  }

  public DBConnectorException(String message) {
    super(message);
  }

  public DBConnectorException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * As with the first constructor, the cause must not be null.
   */
  public DBConnectorException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
