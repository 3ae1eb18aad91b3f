package ro.dalvetec.db.core;

import ro.dalvetec.db.exceptions.DBConnectorException;

/**
 * The program's core failed while a node read its children.
 */
public class DbCoreException extends DBConnectorException {

  /**
   * Message and cause go unchanged to DBConnectorException.
   */
  public DbCoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
