package ro.dalvetec.db.actions;

/**
 * Key of the action that opens a node in the editor.
 */
public interface OpenAction extends Action {
}
