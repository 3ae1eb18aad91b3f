package ro.dalvetec.db.actions;

/**
 * The action that registers an XML schema, as the DB2 schema repository (<code>ro.dalvetec.db.nxd.db2</code>) names it.
 */
public interface RegisterSchemaAction extends DBAction {
}
