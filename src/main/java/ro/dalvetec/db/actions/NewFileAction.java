package ro.dalvetec.db.actions;

/**
 * Key of the action that creates a file in a collection.
 */
public interface NewFileAction extends Action {
}
