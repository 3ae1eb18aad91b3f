package ro.dalvetec.db.nodes;

/**
 * A session on a JDBC connection, as the older nodes name it.
 */
public interface JdbcSession extends NodeSession, ro.dalvetec.db.model.JdbcSession {
}
