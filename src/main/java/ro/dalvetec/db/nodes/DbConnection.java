package ro.dalvetec.db.nodes;

import ro.dalvetec.db.tree.JdbcSession;

/**
 * A {@link JdbcSession} under the name the connection trees use.
 */
public interface DbConnection extends JdbcSession {
}
