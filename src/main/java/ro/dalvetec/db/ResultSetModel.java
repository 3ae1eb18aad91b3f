package ro.dalvetec.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ro.dalvetec.db.model.JdbcSession;
import ro.dalvetec.db.core.ModelContext;
import ro.dalvetec.i18n.MessageBundle;
import ro.dalvetec.i18n.MessageBundleProvider;

/**
 * The rows of a query, read from a scrollable result set as they are shown; the cells written are cached. Column
 * 0 is the row number; column k (k &gt;= 1) is the result set's k-th column. A row is updated by its key: the
 * table's primary key.
 */
public abstract class ResultSetModel implements RowModel {

  /**
   * The type of a column whose type is read from the result set.
   */
  public static final int DEFAULT_TYPE = Integer.MIN_VALUE;

  /**
   * The type of an xml column.
   */
  public static final int XMLTYPE = Types.SQLXML;

  protected static final MessageBundle messages = MessageBundleProvider.getMessageBundle();

  /**
   * Where each column comes from, indexed as the result set's columns.
   */
  protected static class ColumnInfo {

    private final ResultSetMetaData metaData;

    ColumnInfo(ResultSetMetaData metaData) {
      this.metaData = metaData;
    }

    public String getTableNameAt(int column) throws SQLException {
      return metaData.getTableName(column);
    }

    public String getSchemaAt(int column) throws SQLException {
      return metaData.getSchemaName(column);
    }

    public String getCatalogAt(int column) throws SQLException {
      return metaData.getCatalogName(column);
    }

    public int getSqlTypeAt(int column) throws SQLException {
      return metaData.getColumnType(column);
    }
  }

  protected final ResultSet resultSet;

  protected final Connection connection;

  protected final ModelContext context;

  protected final ColumnInfo columnInfo;

  protected final int fetchMode;

  /**
   * The names of the key columns.
   */
  protected String[] columnNames;

  /**
   * The result set's indexes of the key columns.
   */
  protected int[] updateKeyColumnIndexes;

  /**
   * Why the rows cannot be updated, <code>null</code> when they can.
   */
  protected String errorMessage;

  /**
   * The qualified name of the table updated.
   */
  protected String tableName;

  protected final Map<String, Object> valueCache = new HashMap<>();

  protected final Map<String, Object> clobCache = new HashMap<>();

  protected SQLException lastSqlException;

  /**
   * The types set for the columns, {@link #DEFAULT_TYPE} for those read from the result set.
   */
  protected final int[] columnTypes;

  private final int rowCount;

  /**
   * @param connection The session that ran the query.
   * @param tableId The table the rows are of, <code>null</code> to take it from the result set.
   * @param fetchMode How the rows are fetched.
   */
  public ResultSetModel(ResultSet resultSet, JdbcSession connection, ModelContext context,
      TableIdentifier tableId, String query, int fetchMode) throws SQLException {
    this.resultSet = resultSet;
    this.connection = connection.getJdbcConnection();
    this.context = context;
    this.fetchMode = fetchMode;
    columnInfo = new ColumnInfo(resultSet.getMetaData());
    // The extra slot is column 0, the row number. Three result columns give a length of 4, which
    // is also getColumnCount.
    columnTypes = new int[resultSet.getMetaData().getColumnCount() + 1];
    Arrays.fill(columnTypes, DEFAULT_TYPE);
    // last() needs a scrollable result set and returns false when there are no rows, giving 0.
    // Every later read repositions with absolute(), so leaving the cursor on the last row is
    // harmless.
    rowCount = resultSet.last() ? resultSet.getRow() : 0;
  }

  /**
   * Finds the key of the rows: the primary key of the table.
   */
  protected void detectUpdateKey(TableIdentifier table, String query) throws SQLException {
    String catalog = table != null ? table.getCatalog() : columnInfo.getCatalogAt(1);
    String schema = table != null ? table.getSchema() : columnInfo.getSchemaAt(1);
    String name = table != null ? table.getTable() : columnInfo.getTableNameAt(1);
    tableName = PathUtils.resolveUpdateKey(schema, catalog, name, fetchMode);
    List<String> keys = new ArrayList<>();
    // An empty key list later marks the rows as unwritable rather than failing here.
    try (ResultSet pk = connection.getMetaData().getPrimaryKeys(catalog, schema, name)) {
      while (pk.next()) {
        keys.add(pk.getString("COLUMN_NAME"));
      }
    }
    columnNames = keys.toArray(new String[0]);
    updateKeyColumnIndexes = new int[keys.size()];
    for (int i = 0; i < keys.size(); i++) {
      // findColumn throws when a key column is not among the selected columns.
      updateKeyColumnIndexes[i] = resultSet.findColumn(keys.get(i));
    }
    errorMessage = keys.isEmpty() ? "The table " + tableName + " has no primary key." : null;
  }

  /**
   * @return The condition that selects one row by its key.
   */
  public String getWhereClause() {
    StringBuilder condition = new StringBuilder();
    for (String name : columnNames) {
      // Keys {"ID", "REV"} give "ID=? AND REV=?". No keys give an empty string.
      condition.append(condition.length() > 0 ? " AND " : "").append(name).append("=?");
    }
    return condition.toString();
  }

  /**
   * getWhereClause holds the text, and RecordSet's default getWhereClause calls this method. The
   * two must not both defer to each other.
   */
  public String getRowCondition() {
    return getWhereClause();
  }

  /**
   * Binds the key of a row to the parameters of {@link #getWhereClause()}, from the given one.
   */
  public void bindUpdateKey(PreparedStatement statement, int destIndex, int rowIndex) throws SQLException {
    resultSet.absolute(rowIndex + 1);
    for (int i = 0; i < updateKeyColumnIndexes.length; i++) {
      // The key values bind in the same order as columnNames, since both come from one list.
      statement.setObject(destIndex + i, resultSet.getObject(updateKeyColumnIndexes[i]));
    }
  }

  public void setRowKeyParameters(PreparedStatement statement, int firstIndex, int row) throws SQLException {
    bindUpdateKey(statement, firstIndex, row);
  }

  public int getRowCount() {
    return rowCount;
  }

  public int getColumnCount() {
    return columnTypes.length;
  }

  /**
   * @return The cell: the value written, else the value read; the text "Error" when it cannot be read.
   */
  public Object getValueAt(int row, int column) {
    if (column == 0) {
      // Column 0 is shown 1-based, so row 0 displays 1.
      return row + 1;
    }
    // A key is row and column joined by a comma, e.g. "4,2". A written value wins over the stored
    // one.
    String key = row + "," + column;
    if (valueCache.containsKey(key)) {
      return valueCache.get(key);
    }
    try {
      // Model row 0 is JDBC row 1.
      resultSet.absolute(row + 1);
      return PathUtils.readColumnValue(resultSet, column, columnInfo.getSqlTypeAt(column));
    } catch (SQLException e) {
      lastSqlException = e;
      return messages.getString("Error");
    }
  }

  /**
   * @return The cell as text.
   */
  public Object getTextAt(int row, int column) {
    return getValueAt(row, column);
  }

  /**
   * Writes a cell to the database; a refused value is shown through the context.
   */
  public void setValueAt(Object value, int row, int column) {
    try {
      updateValueAt(value, row, column);
    } catch (SQLException e) {
      lastSqlException = e;
      // The failure is shown through the context rather than thrown, since this setter cannot
      // throw SQLException.
      context.showError(e.getMessage());
    }
  }

  public void updateValueAt(Object value, int row, int column) throws SQLException {
    if (errorMessage != null) {
      // This is checked before any statement is built, so a table without a primary key is never
      // written.
      throw new SQLException(errorMessage);
    }
    updateCell(column, value, row);
    // The cache is filled only after the database update succeeded.
    storeValue(value, row, column);
  }

  /**
   * Writes one cell of a stored row.
   */
  protected void updateCell(int column, Object value, int row) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(
        "UPDATE " + getTableName() + " SET " + getSqlColumnName(column) + " = ? WHERE " + getWhereClause())) {
      statement.setObject(1, value);
      // Marker 1 holds the new value, so the key markers start at 2.
      bindUpdateKey(statement, 2, row);
      statement.executeUpdate();
    }
  }

  /**
   * Caches a cell written.
   */
  protected void storeValue(Object value, int row, int column) {
    valueCache.put(row + "," + column, value);
  }

  /**
   * @return The result set's index of a column.
   */
  protected int mapColumnIndex(int column) throws SQLException {
    return column;
  }

  public String getTableName() {
    return tableName;
  }

  /**
   * @return The column's label in the result set.
   */
  public String getColumnName(int column) {
    try {
      // Column 0 has no result-set column, so it gets the fixed header "#".
      return column == 0 ? "#" : resultSet.getMetaData().getColumnLabel(column);
    } catch (SQLException e) {
      return messages.getString("Error");
    }
  }

  /**
   * @return The column's header: its name and, but for the row number, its type in brackets.
   */
  public String getDisplayColumnName(int column) {
    return column == 0 ? getColumnName(column)
        : getColumnName(column) + " [" + getColumnTypeName(column).toUpperCase() + "]";
  }

  public String getSqlColumnName(int column) {
    return getColumnName(column);
  }

  /**
   * @return The type set for the column, else its {@link java.sql.Types} code.
   */
  public int getColumnType(int column) {
    try {
      // Column 0 never asks the metadata, which has no column 0.
      return columnTypes[column] != DEFAULT_TYPE || column == 0 ? columnTypes[column]
          : columnInfo.getSqlTypeAt(column);
    } catch (SQLException e) {
      return Types.OTHER;
    }
  }

  /**
   * @return The database's name of the column's type.
   */
  public String getColumnTypeName(int column) {
    try {
      return resultSet.getMetaData().getColumnTypeName(column);
    } catch (SQLException e) {
      return "";
    }
  }

  public Class getColumnClass(int column) {
    return column == 0 ? Integer.class : Object.class;
  }

  public synchronized void insertRow(Object[] values) throws SQLException {
    StringBuilder names = new StringBuilder();
    StringBuilder places = new StringBuilder();
    // This starts at 1 to skip the row number. With three columns it gives "(A, B, C) VALUES (?,
    // ?, ?)".
    for (int c = 1; c < getColumnCount(); c++) {
      names.append(c > 1 ? ", " : "").append(getSqlColumnName(c));
      places.append(c > 1 ? ", ?" : "?");
    }
    try (PreparedStatement statement = connection.prepareStatement(
        "INSERT INTO " + tableName + " (" + names + ") VALUES (" + places + ")")) {
      for (int c = 1; c < getColumnCount(); c++) {
        // Parameter c binds values[c], so values needs at least getColumnCount() entries, and
        // values[0] is ignored.
        statement.setObject(c, values[c]);
      }
      statement.executeUpdate();
    }
  }
}
