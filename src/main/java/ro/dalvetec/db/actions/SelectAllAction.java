package ro.dalvetec.db.actions;

/**
 * Key of the action that selects all of a node's rows.
 */
public interface SelectAllAction extends Action {
}
