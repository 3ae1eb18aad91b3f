package ro.dalvetec.db.model;

import java.sql.Connection;

/**
 * A session on a JDBC connection.
 */
public interface JdbcSession extends Session {

  /**
   * @return The session's connection, opened on the first call.
   */
  Connection getJdbcConnection();
}
