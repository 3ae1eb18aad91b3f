package ro.dalvetec.db;

/**
 * Where a table stands: its catalog, schema and name.
 */
public class TableDescriptor {

  private final String catalog;

  private final String schema;

  private final String tableName;

  public TableDescriptor(String catalog, String schema, String tableName) {
    this.catalog = catalog;
    this.schema = schema;
    this.tableName = tableName;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  public String getTableName() {
    return tableName;
  }
}
