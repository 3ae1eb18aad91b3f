package ro.dalvetec.db.model;

import java.sql.Connection;

import ro.dalvetec.db.connection.ConnectionHolder;

/**
 * A {@link ConnectionHolder} whose connection is open, under the name the tree nodes use.
 */
public interface JdbcSession extends ConnectionHolder {

  Connection getJdbcConnection();
}
