package ro.dalvetec.db.model;

import ro.dalvetec.db.connection.ConnectionHolder;

/**
 * A {@link Session} on a database reached through JDBC.
 */
public interface JdbcSession extends Session, ConnectionHolder {
}
