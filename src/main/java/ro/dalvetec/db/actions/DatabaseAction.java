package ro.dalvetec.db.actions;

/**
 * Key of the action that shows a resource's properties.
 */
public interface DatabaseAction extends Action {
}
