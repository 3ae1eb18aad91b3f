package ro.dalvetec.db.nodeactions;

/**
 * Key of the register action of a schema repository.
 */
public interface RegisterXmlSchemaAction extends DatabaseAction {
}
