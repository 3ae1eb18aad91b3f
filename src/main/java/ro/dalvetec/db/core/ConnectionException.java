package ro.dalvetec.db.core;

import ro.dalvetec.db.exceptions.DBConnectorException;

/**
 * The connection to the database is lost or was never made.
 */
public class ConnectionException extends DBConnectorException {

  public ConnectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
