package ro.dalvetec.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import ro.dalvetec.db.common.ModelContext;
import ro.dalvetec.db.tree.JdbcSession;
import ro.dalvetec.i18n.MessageBundle;
import ro.dalvetec.i18n.MessageBundleProvider;

/**
 * The rows of a query, read on demand from a scrollable result set. Column 0 is the row number; column
 * i (i &gt;= 1) is the result set's column i. Changed cells are kept under "row,column" keys.
 */
public class ResultSetDataModel implements DataModel {

  /**
   * Kinds of columns: XML, and any other.
   */
  public static final int XML_TYPE = 1;

  public static final int OTHER_TYPE = 0;

  protected static final MessageBundle messages = MessageBundleProvider.getMessageBundle();

  protected final ResultSet resultSet;

  protected final Connection connection;

  protected final DatabaseMetaData metaData;

  protected final ResultSetMetaData resultSetMetaData;

  protected final int[] columnTypes;

  protected final Map modifiedValues = new HashMap();

  protected final Map valueCache = new HashMap();

  /**
   * The table the rows are written to, its key column and the result set's column that holds it.
   */
  protected String tableName;

  protected String updateKey;

  protected int updateKeyColumn;

  /**
   * Why the rows cannot be written, <code>null</code> when they can.
   */
  protected String updateKeyError;

  protected SQLException lastException;

  private final int rowCount;

  /**
   * @param rows The rows, in a scrollable result set.
   * @param session The session that selected them.
   * @param context What the grid is for (can be <code>null</code>).
   * @param table The table (can be <code>null</code>: then the result set's).
   * @param query The query.
   * @param limit The most rows shown, 0 for all.
   */
  public ResultSetDataModel(ResultSet rows, JdbcSession session, ModelContext context, TableDescriptor table,
      String query, int limit) throws SQLException {
    resultSet = rows;
    connection = session.getJdbcConnection();
    metaData = connection.getMetaData();
    resultSetMetaData = rows.getMetaData();
    columnTypes = new int[resultSetMetaData.getColumnCount() + 1];
    for (int c = 1; c < columnTypes.length; c++) {
      columnTypes[c] = resultSetMetaData.getColumnType(c) == Types.SQLXML ? XML_TYPE : OTHER_TYPE;
    }
    int count = rows.last() ? rows.getRow() : 0;
    rowCount = limit > 0 ? Math.min(limit, count) : count;
    detectUpdateKey(table, query);
  }

  /**
   * Takes the table's first primary key column as the key of the rows.
   */
  protected void detectUpdateKey(TableDescriptor table, String query) throws SQLException {
    String catalog = table == null ? resultSetMetaData.getCatalogName(1) : table.getCatalog();
    String schema = table == null ? resultSetMetaData.getSchemaName(1) : table.getSchema();
    String name = table == null ? resultSetMetaData.getTableName(1) : table.getTableName();
    tableName = DbUtil.qualifyTableName(catalog, schema, name, metaData);
    try (ResultSet keys = metaData.getPrimaryKeys(catalog, schema, name)) {
      updateKey = keys.next() ? keys.getString("COLUMN_NAME") : null;
    }
    for (int c = 1; updateKey != null && c < columnTypes.length; c++) {
      if (updateKey.equalsIgnoreCase(resultSetMetaData.getColumnName(c))) {
        updateKeyColumn = c;
      }
    }
    updateKeyError = updateKeyColumn > 0 ? null : "The rows have no key: " + tableName;
  }

  public int getRowCount() {
    return rowCount;
  }

  public int getColumnCount() {
    return columnTypes.length;
  }

  /**
   * @return The cell; column 0 gives the row's number.
   */
  public Object getValueAt(int row, int column) {
    if (column == 0) {
      return row + 1;
    }
    String coord = row + "," + column;
    if (modifiedValues.containsKey(coord)) {
      return modifiedValues.get(coord);
    }
    return getCellValue(row, column);
  }

  /**
   * @return The stored value of a result set's column.
   */
  public Object getCellValue(int row, int column) {
    try {
      resultSet.absolute(row + 1);
      return resultSet.getObject(column);
    } catch (SQLException e) {
      lastException = e;
      return messages.getString("Error");
    }
  }

  /**
   * Writes a cell of a stored row to the database, then keeps it.
   */
  public void setValueAt(Object value, int row, int column) {
    try {
      updateValueAt(value, row, column);
    } catch (SQLException e) {
      lastException = e;
    }
  }

  public void updateValueAt(Object value, int row, int column) throws SQLException {
    if (updateKeyError != null) {
      throw new SQLException(updateKeyError);
    }
    updateXmlValue(column, value, getCellValue(row, updateKeyColumn));
    setCellRaw(value, row, column);
  }

  /**
   * Writes one cell: <code>UPDATE table SET column = ? WHERE key = ?</code>.
   */
  protected void updateXmlValue(int column, Object value, Object key) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement("UPDATE " + getUpdateTableName() + " SET "
        + getUpdateColumnName(column) + " = ? WHERE " + getUpdateKeyExpression() + " = ?")) {
      statement.setObject(1, value);
      setStatementValue(2, key, statement);
      statement.executeUpdate();
    }
  }

  /**
   * Keeps a written value of a result set's column.
   */
  protected void setCellRaw(Object value, int row, int column) {
    modifiedValues.put(row + "," + column, value);
  }

  protected void setStatementValue(int index, Object value, PreparedStatement statement) throws SQLException {
    statement.setObject(index, value);
  }

  /**
   * @return The result set's column of a model column.
   */
  protected int toDbColumnIndex(int column) throws SQLException {
    return column;
  }

  /**
   * @return {@link #XML_TYPE} or {@link #OTHER_TYPE}.
   */
  public int getColumnTypeCode(int column) {
    return columnTypes[column];
  }

  public String getUpdateTableName() {
    return tableName;
  }

  public String getUpdateColumnName(int column) throws SQLException {
    return DbUtil.quoteIdentifier(getColumnName(column), metaData);
  }

  public String getUpdateKeyExpression() throws SQLException {
    return DbUtil.quoteIdentifier(updateKey, metaData);
  }

  public String getColumnName(int column) {
    try {
      return column == 0 ? "#" : resultSetMetaData.getColumnName(column);
    } catch (SQLException e) {
      lastException = e;
      return messages.getString("Error");
    }
  }

  /**
   * @return The database's name of a result set column's type.
   */
  public String getColumnTypeName(int column) {
    try {
      return resultSetMetaData.getColumnTypeName(column);
    } catch (SQLException e) {
      lastException = e;
      return messages.getString("Error");
    }
  }

  public Class getColumnClass(int column) {
    return column == 0 ? Integer.class : Object.class;
  }

  /**
   * Inserts a row: <code>insert into table (columns) values (?, ...)</code>; index 0 is not inserted.
   */
  public synchronized void insertRow(Object[] row) throws SQLException {
    StringBuilder names = new StringBuilder();
    StringBuilder places = new StringBuilder();
    for (int c = 1; c < getColumnCount(); c++) {
      names.append(c > 1 ? ", " : "").append(getUpdateColumnName(c));
      places.append(c > 1 ? ", ?" : "?");
    }
    try (PreparedStatement statement = connection.prepareStatement(
        "insert into " + tableName + " (" + names + ") values (" + places + ")")) {
      for (int c = 1; c < getColumnCount(); c++) {
        statement.setObject(c, row[c]);
      }
      statement.executeUpdate();
    }
  }

  /**
   * Deletes a stored row by its key.
   */
  public synchronized void deleteRow(int row) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(
        "delete FROM " + tableName + " WHERE " + getUpdateKeyExpression() + " = ?")) {
      setStatementValue(1, getCellValue(row, updateKeyColumn), statement);
      statement.executeUpdate();
    }
  }

  public String getTableName() {
    return tableName;
  }

  public String getSqlColumnName(int column) {
    return getColumnName(column);
  }

  public String getRowCondition() {
    try {
      return getUpdateKeyExpression() + " = ?";
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  public void setRowKeyParameters(PreparedStatement statement, int firstIndex, int row) throws SQLException {
    setStatementValue(firstIndex, getCellValue(row, updateKeyColumn), statement);
  }
}
