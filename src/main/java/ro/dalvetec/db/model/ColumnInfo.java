package ro.dalvetec.db.model;

/**
 * The name and type of a table's column.
 */
public class ColumnInfo {

  private final String columnName;

  private final String typeName;

  /**
   * TableModel fills both values from the driver's COLUMN_NAME and TYPE_NAME metadata columns.
   */
  public ColumnInfo(String columnName, String typeName) {
    this.columnName = columnName;
    this.typeName = typeName;
  }

  public String getColumnName() {
    return columnName;
  }

  /**
   * @return The database's name of the type, e.g. <code>XMLTYPE</code>.
   */
  public String getTypeName() {
    return typeName;
  }
}
