package ro.dalvetec.db.tree;

/**
 * A {@link ro.dalvetec.db.model.JdbcSession} under the name the JDBC trees use.
 */
public interface JdbcSession extends Session, ro.dalvetec.db.model.JdbcSession {
}
