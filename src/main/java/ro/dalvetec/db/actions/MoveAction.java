package ro.dalvetec.db.actions;

/**
 * Key of the action that moves a node.
 */
public interface MoveAction extends Action {
}
