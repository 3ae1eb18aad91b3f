package ro.dalvetec.db;

/**
 * A {@link TableIdentifier} under the name the JDBC trees use.
 */
public class TableDescriptor extends TableIdentifier {

  public TableDescriptor(String catalog, String schema, String tableName) {
    super(catalog, schema, tableName);
  }

  public String getTableName() {
    // This returns the same value as getTable(), only under another name.
    return getTable();
  }
}
