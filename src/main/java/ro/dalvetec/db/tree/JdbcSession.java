package ro.dalvetec.db.tree;

import java.sql.Connection;

/**
 * A {@link Session} on a JDBC database.
 */
public interface JdbcSession extends Session {

  /**
   * @return The open connection.
   */
  Connection getJdbcConnection();
}
