package ro.dalvetec.db.actions;

/**
 * Key of the action that creates a child of a node (a folder, a registered schema).
 */
public interface CreateAction extends Action {
}
