package ro.dalvetec.db.actions;

/**
 * Key of the action that reads a node's children again.
 */
public interface RefreshAction extends Action {
}
