package ro.dalvetec.db.nodeactions;

/**
 * Key of the view action of a schema node.
 */
public interface ViewAction extends DatabaseAction {
}
