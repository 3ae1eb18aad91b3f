package ro.dalvetec.db.actions;

/**
 * Key of the action that writes the SQL of a selection.
 */
public interface SqlFromSelectAction extends Action {
}
