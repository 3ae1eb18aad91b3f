package ro.dalvetec.db;

/**
 * How a table's rows are opened.
 */
public enum ResultSetMode {
  /** The rows can be edited and new rows inserted. */
  UPDATABLE
}
