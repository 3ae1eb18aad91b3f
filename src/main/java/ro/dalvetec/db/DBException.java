package ro.dalvetec.db;

/**
 * A database operation failed.
 */
public class DBException extends Exception {

  /**
   * Checked: callers must catch or declare every database failure.
   */
  public DBException(String message, Throwable cause) {
    super(message, cause);
  }
}
