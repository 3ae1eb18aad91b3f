package ro.dalvetec.db.actions;

/**
 * Key of the action that renames a node.
 */
public interface RenameAction extends Action {
}
