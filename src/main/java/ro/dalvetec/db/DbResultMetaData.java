package ro.dalvetec.db;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The columns of a result grid: their names and type names.
 */
public class DbResultMetaData {

  private final String[] names;

  private final String[] typeNames;

  public DbResultMetaData(ResultSetMetaData metaData) throws SQLException {
    // A snapshot taken once; later changes to the metadata are not seen.
    names = new String[metaData.getColumnCount()];
    typeNames = new String[names.length];
    for (int i = 0; i < names.length; i++) {
      // The label, not the name, so a column alias is shown. JDBC counts from 1, these arrays from
      // 0.
      names[i] = metaData.getColumnLabel(i + 1);
      typeNames[i] = metaData.getColumnTypeName(i + 1);
    }
  }

  public int getColumnCount() {
    return names.length;
  }

  /**
   * @param column From 0.
   */
  public String getColumnName(int column) {
    return names[column];
  }

  /**
   * @param column From 0.
   */
  public String getColumnTypeName(int column) {
    return typeNames[column];
  }
}
