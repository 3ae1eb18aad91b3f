package ro.dalvetec.db.tree;

/**
 * A column of a table, as the catalog describes it.
 */
public class ColumnNode {

  private final String columnName;

  private final String typeName;

  public ColumnNode(String columnName, String typeName) {
    this.columnName = columnName;
    this.typeName = typeName;
  }

  public String getColumnName() {
    return columnName;
  }

  /**
   * @return The database's name of the column's type.
   */
  public String getTypeName() {
    return typeName;
  }
}
