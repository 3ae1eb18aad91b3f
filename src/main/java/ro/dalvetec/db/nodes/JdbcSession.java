package ro.dalvetec.db.nodes;

/**
 * A session on a JDBC connection, as the DB2 nodes (<code>ro.dalvetec.db.nxd.db2</code>) name it.
 */
public interface JdbcSession extends NodeSession, ro.dalvetec.db.model.JdbcSession {
}
