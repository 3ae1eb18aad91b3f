package ro.dalvetec.db.model;

/**
 * The session as the XML database nodes see it.
 */
public interface DatabaseConnection extends Session {
}
