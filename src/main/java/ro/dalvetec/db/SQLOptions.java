package ro.dalvetec.db;

/**
 * The options of a table's SQL introspection.
 */
public class SQLOptions {
}
