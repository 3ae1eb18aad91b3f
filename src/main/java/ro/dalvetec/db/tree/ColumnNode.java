package ro.dalvetec.db.tree;

import ro.dalvetec.db.model.ColumnInfo;

/**
 * A {@link ColumnInfo} under the name the JDBC trees use.
 */
public class ColumnNode extends ColumnInfo {

  public ColumnNode(String columnName, String typeName) {
    // Only the name and type are passed on.
    super(columnName, typeName);
  }
}
