package ro.dalvetec.db.nodeactions;

/**
 * Key of the unregister action of a schema node.
 */
public interface UnregisterXmlSchemaAction extends DatabaseAction {
}
