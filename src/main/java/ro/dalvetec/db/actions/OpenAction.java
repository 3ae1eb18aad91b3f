package ro.dalvetec.db.actions;

/**
 * Key of the action that opens a node's document.
 */
public interface OpenAction extends Action {
}
