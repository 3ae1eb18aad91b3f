package ro.dalvetec.db;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

import ro.dalvetec.db.common.ModelContext;
import ro.dalvetec.db.tree.JdbcSession;

/**
 * A {@link ResultSetModel} under the names the JDBC trees use: one key column, <code>updateKey</code>, read from
 * the result set's column <code>updateKeyColumn</code>; a cell is written by {@link #updateXmlValue} and kept by
 * {@link #setCellRaw}.
 */
public class ResultSetDataModel extends ResultSetModel implements DataModel {

  /**
   * Kinds of columns: XML, and any other not yet known.
   */
  public static final int XML_TYPE = XMLTYPE;

  /**
   * This equals DEFAULT_TYPE, which marks a column whose type is read from the result set.
   */
  public static final int OTHER_TYPE = DEFAULT_TYPE;

  protected final DatabaseMetaData metaData;

  protected final ResultSetMetaData resultSetMetaData;

  /**
   * The cells written, under "row,column" keys: valueCache under the name the JDBC trees use.
   */
  protected final Map modifiedValues = valueCache;

  protected String updateKey;

  protected int updateKeyColumn;

  /**
   * Why the rows cannot be written, <code>null</code> when they can.
   */
  protected String updateKeyError;

  protected SQLException lastException;

  /**
   * @param rows The rows, in a scrollable result set.
   * @param session The session that selected them.
   * @param context Where errors are shown.
   * @param table The table (can be <code>null</code>: then the result set's).
   * @param query The query.
   * @param limit The most rows shown, 0 for all.
   */
  public ResultSetDataModel(ResultSet rows, JdbcSession session, ModelContext context, TableDescriptor table,
      String query, int limit) throws SQLException {
    // The super constructor sets connection and columnTypes, and the next two lines set metaData;
    // detectUpdateKey reads all of them, so it must come last.
    super(rows, session, context, table, query, limit);
    metaData = connection.getMetaData();
    resultSetMetaData = rows.getMetaData();
    // With a TableDescriptor argument, this picks the overload below, not ResultSetModel's
    // detectUpdateKey(TableIdentifier, String). So columnNames and updateKeyColumnIndexes stay
    // null.
    detectUpdateKey(table, query);
  }

  /**
   * Takes the table's first primary key column as the key of the rows.
   */
  protected void detectUpdateKey(TableDescriptor table, String query) throws SQLException {
    // Without a table, the rows are taken to belong to the table of result column 1.
    String catalog = table == null ? resultSetMetaData.getCatalogName(1) : table.getCatalog();
    String schema = table == null ? resultSetMetaData.getSchemaName(1) : table.getSchema();
    String name = table == null ? resultSetMetaData.getTableName(1) : table.getTableName();
    tableName = DbUtil.qualifyTableName(catalog, schema, name, metaData);
    try (ResultSet keys = metaData.getPrimaryKeys(catalog, schema, name)) {
      // JDBC returns primary key rows ordered by column name, so this is the first key column by
      // name. Any further key columns are ignored.
      updateKey = keys.next() ? keys.getString("COLUMN_NAME") : null;
    }
    // JDBC columns are 1-based, and columnTypes has one slot more than the columns, so c reaches
    // the last column. If several columns match, the last one wins.
    for (int c = 1; updateKey != null && c < columnTypes.length; c++) {
      if (updateKey.equalsIgnoreCase(resultSetMetaData.getColumnName(c))) {
        updateKeyColumn = c;
      }
    }
    // updateKeyColumn stays 0 when no column matched, so the rows are marked unwritable, e.g. "The
    // rows have no key: app.T".
    updateKeyError = updateKeyColumn > 0 ? null : "The rows have no key: " + tableName;
  }

  /**
   * @return The stored value of a result set's column.
   */
  public Object getCellValue(int row, int column) {
    try {
      // Model row 0 is JDBC row 1.
      resultSet.absolute(row + 1);
      // This reads the result set only, never the cache of written cells.
      return resultSet.getObject(column);
    } catch (SQLException e) {
      lastException = e;
      // A read failure shows as the "Error" text and is kept in lastException.
      return messages.getString("Error");
    }
  }

  @Override
  public void updateValueAt(Object value, int row, int column) throws SQLException {
    // This is checked before anything is written, so an unkeyed table never reaches the database.
    if (updateKeyError != null) {
      throw new SQLException(updateKeyError);
    }
    super.updateValueAt(value, row, column);
  }

  @Override
  protected void updateCell(int column, Object value, int row) throws SQLException {
    // This overrides the base update so that the single key column is used instead of the key
    // arrays.
    updateXmlValue(column, value, getCellValue(row, updateKeyColumn));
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

  @Override
  protected void storeValue(Object value, int row, int column) {
    // The cell is cached only after updateCell has returned. A failed write leaves the cache
    // unchanged.
    setCellRaw(value, row, column);
  }

  /**
   * Keeps a written value of a result set's column.
   */
  protected void setCellRaw(Object value, int row, int column) {
    super.storeValue(value, row, column);
  }

  protected void setStatementValue(int index, Object value, PreparedStatement statement) throws SQLException {
    statement.setObject(index, value);
  }

  /**
   * @return The result set's column of a model column.
   */
  protected int toDbColumnIndex(int column) throws SQLException {
    return mapColumnIndex(column);
  }

  /**
   * @return {@link #XML_TYPE}, or the column's SQL type.
   */
  public int getColumnTypeCode(int column) {
    return getColumnType(column);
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

  /**
   * Deletes a stored row by its key.
   */
  public synchronized void deleteRow(int row) throws SQLException {
    // This deletes in the database only. The row count and the cached cells are left as read.
    try (PreparedStatement statement = connection.prepareStatement(
        "delete FROM " + tableName + " WHERE " + getUpdateKeyExpression() + " = ?")) {
      setStatementValue(1, getCellValue(row, updateKeyColumn), statement);
      statement.executeUpdate();
    }
  }
}
