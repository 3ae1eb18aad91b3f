package ro.dalvetec.db.actions;

/**
 * Key of the action that copies a node.
 */
public interface CopyAction extends Action {
}
