package ro.dalvetec.db.model;

import ro.dalvetec.db.exceptions.DBConnectorException;

/**
 * The database refused what a node asked of it.
 */
public class DatabaseException extends DBConnectorException {

  public DatabaseException(Exception cause, Object node) {
    super(cause, node);
  }
}
