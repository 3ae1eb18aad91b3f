package ro.dalvetec.db.core;

import ro.dalvetec.db.common.DatabaseException;
import ro.dalvetec.db.model.DatabaseNode;

/**
 * A {@link DatabaseException} under the name the connection trees use.
 */
public class DbConnectionException extends DatabaseException {

  /**
   * Cause and node go unchanged to the common DatabaseException.
   */
  public DbConnectionException(Throwable cause, DatabaseNode node) {
    super(cause, node);
  }
}
