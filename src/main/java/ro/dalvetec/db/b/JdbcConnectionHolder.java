package ro.dalvetec.db.b;

import ro.dalvetec.db.model.JdbcSession;

/**
 * A {@link JdbcSession} under the name the schema repository nodes use.
 */
public interface JdbcConnectionHolder extends JdbcSession {
}
