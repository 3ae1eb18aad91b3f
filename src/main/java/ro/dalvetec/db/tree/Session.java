package ro.dalvetec.db.tree;

/**
 * A {@link ro.dalvetec.db.model.Session} under the name the JDBC trees use.
 */
public interface Session extends ro.dalvetec.db.model.Session {
}
