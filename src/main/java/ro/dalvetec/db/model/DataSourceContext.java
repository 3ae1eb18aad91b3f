package ro.dalvetec.db.model;

/**
 * The session as the table nodes see it.
 */
public interface DataSourceContext extends DatabaseConnection {
}
