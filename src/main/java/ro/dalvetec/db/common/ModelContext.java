package ro.dalvetec.db.common;

/**
 * A {@link ro.dalvetec.db.core.ModelContext} under the name the JDBC trees use.
 */
public interface ModelContext extends ro.dalvetec.db.core.ModelContext {
}
