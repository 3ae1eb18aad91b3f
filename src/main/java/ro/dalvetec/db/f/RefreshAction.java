package ro.dalvetec.db.f;

/**
 * Key of the refresh action of a schema node.
 */
public interface RefreshAction extends DatabaseAction {
}
