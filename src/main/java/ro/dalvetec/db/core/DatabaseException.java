package ro.dalvetec.db.core;

import ro.dalvetec.db.exceptions.DBConnectorException;

/**
 * The database refused to list a node's children.
 */
public class DatabaseException extends DbCoreException {

  /**
   * Message and cause go unchanged to DbCoreException.
   */
  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
