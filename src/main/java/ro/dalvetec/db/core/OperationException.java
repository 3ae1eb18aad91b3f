package ro.dalvetec.db.core;

import ro.dalvetec.db.exceptions.DBConnectorException;

/**
 * A node could not do what was asked of it.
 */
public class OperationException extends DBConnectorException {

  public OperationException(String message, Throwable cause) {
    super(message, cause);
  }
}
