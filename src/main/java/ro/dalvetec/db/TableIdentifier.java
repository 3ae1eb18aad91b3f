package ro.dalvetec.db;

/**
 * A {@link TableMetadata} that also names the table and its catalog.
 */
public class TableIdentifier extends TableMetadata {

  private final String catalog;

  private final String table;

  /**
   * The schema is held by TableMetadata, so getSchema returns getSchemaName and can be null.
   */
  public TableIdentifier(String catalog, String schema, String table) {
    super(schema);
    this.catalog = catalog;
    this.table = table;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return getSchemaName();
  }

  public String getTable() {
    return table;
  }
}
