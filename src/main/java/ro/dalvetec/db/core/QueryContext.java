package ro.dalvetec.db.core;

/**
 * Where a node's create action was started from: the query editor's context.
 */
public interface QueryContext {
}
