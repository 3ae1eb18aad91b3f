package ro.dalvetec.db.core;

import ro.dalvetec.db.common.DatabaseException;

/**
 * A {@link DatabaseException} under the name the connection trees use.
 */
public class DbConnectionException extends DatabaseException {

  public DbConnectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
