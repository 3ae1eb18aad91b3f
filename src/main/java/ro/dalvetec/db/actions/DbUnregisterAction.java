package ro.dalvetec.db.actions;

/**
 * The action that unregisters an XML schema.
 */
public interface DbUnregisterAction extends DbAction {
}
