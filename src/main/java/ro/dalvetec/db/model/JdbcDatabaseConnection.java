package ro.dalvetec.db.model;

/**
 * A session on a JDBC connection, as the nodes of its tree see it.
 */
public interface JdbcDatabaseConnection extends DataSourceContext, JdbcSession {
}
