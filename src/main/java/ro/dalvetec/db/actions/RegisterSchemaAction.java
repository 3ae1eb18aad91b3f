package ro.dalvetec.db.actions;

/**
 * The action that registers an XML schema, as the older nodes name it.
 */
public interface RegisterSchemaAction extends DBAction {
}
