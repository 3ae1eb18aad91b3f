package ro.dalvetec.db.f;

/**
 * Key of the view action of a schema node.
 */
public interface ViewAction extends DatabaseAction {
}
