package ro.dalvetec.db.core;

/**
 * A node could not do what was asked of it.
 */
public class OperationException extends DbCoreException {

  /**
   * Message and cause go unchanged to DbCoreException.
   */
  public OperationException(String message, Throwable cause) {
    super(message, cause);
  }
}
