package ro.dalvetec.db.model;

import java.sql.Connection;

import ro.dalvetec.db.connection.ConnectionHolder;

/**
 * A session on a JDBC connection, a {@link ConnectionHolder} whose connection is open.
 */
public interface JdbcSession extends Session, ConnectionHolder {

  /**
   * @return The session's connection, opened on the first call.
   */
  Connection getJdbcConnection();
}
