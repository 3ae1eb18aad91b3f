package ro.dalvetec.db.actions;

/**
 * Key of the action that deletes a node.
 */
public interface DeleteAction extends Action {
}
