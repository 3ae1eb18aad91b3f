package ro.dalvetec.db.actions;

/**
 * Key of the action that adds a child to a node.
 */
public interface AddChildAction extends Action {
}
