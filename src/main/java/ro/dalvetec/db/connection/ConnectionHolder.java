package ro.dalvetec.db.connection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Holds a JDBC connection.
 */
public interface ConnectionHolder {

  /**
   * @return The connection, opened on the first call.
   * @throws SQLException If it cannot be opened.
   */
  Connection getJdbcConnection() throws SQLException;
}
