package ro.dalvetec.db.core;

/**
 * An operation on a node of the database tree failed.
 */
public class OperationException extends DBOperationException {

  public OperationException(String message, Throwable cause) {
    super(message, cause);
  }
}
