package ro.dalvetec.db.common;

/**
 * What a grid is opened for: <code>null</code> where the editor gives nothing.
 */
public interface ModelContext {
}
