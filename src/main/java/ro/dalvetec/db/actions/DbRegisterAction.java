package ro.dalvetec.db.actions;

/**
 * The action that registers an XML schema.
 */
public interface DbRegisterAction extends DbAction {
}
