package ro.dalvetec.db.tree;

/**
 * A {@link ro.dalvetec.db.model.JdbcSession} under the name the older nodes use.
 */
public interface JdbcSession extends ro.dalvetec.db.model.JdbcSession {
}
