package ro.dalvetec.db;

/**
 * Where a table stands.
 */
public class TableMetadata {

  /**
   * Set once in the constructor; a null schema is kept as given.
   */
  private final String schemaName;

  public TableMetadata(String schemaName) {
    this.schemaName = schemaName;
  }

  /**
   * @return The table's schema, can be <code>null</code>.
   */
  public String getSchemaName() {
    return schemaName;
  }
}
