package ro.dalvetec.db.common;

import ro.dalvetec.db.model.DatabaseNode;

/**
 * A {@link ro.dalvetec.db.model.DatabaseException} under the name the JDBC trees use.
 */
public class DatabaseException extends ro.dalvetec.db.model.DatabaseException {

  /**
   * Cause and node pass unchanged to the model's DatabaseException.
   */
  public DatabaseException(Throwable cause, DatabaseNode node) {
    super(cause, node);
  }
}
