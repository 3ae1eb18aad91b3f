package ro.dalvetec.db.actions;

/**
 * The action that opens a node's content in the editor.
 */
public interface DbViewAction extends DbAction {
}
