package ro.dalvetec.db.b;

import java.sql.SQLException;

import ro.dalvetec.db.exceptions.DBConnectorException;

/**
 * The database refused to list a schema repository node's children.
 */
public class DatabaseException extends DBConnectorException {

  public DatabaseException(SQLException cause, DataSourceNode node) {
    super(cause, node);
  }
}
