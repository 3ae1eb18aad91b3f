package ro.dalvetec.db.b;

import java.sql.SQLException;

/**
 * The database refused to list a schema repository node's children.
 */
public class DatabaseException extends ro.dalvetec.db.model.DatabaseException {

  public DatabaseException(SQLException cause, DataSourceNode node) {
    super(cause, node);
  }
}
