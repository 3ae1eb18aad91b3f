package ro.dalvetec.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import ro.dalvetec.db.core.DBMessagePresenter;
import ro.dalvetec.db.session.DBSession;

/**
 * Record set over the rows of one table read through JDBC. The key is the table's primary key; xml cells are
 * read as text and sent as character data.
 */
public class JdbcRecordSet implements RecordSet {

  /**
   * The names and SQL types of the columns, indexed as the record set's columns.
   */
  public static class ColumnMetadata {

    private final String[] names;

    private final int[] sqlTypes;

    ColumnMetadata(String[] names, int[] sqlTypes) {
      this.names = names;
      this.sqlTypes = sqlTypes;
    }

    /**
     * @return The {@link Types} code of the column.
     */
    public int getSqlType(int column) {
      return sqlTypes[column];
    }
  }

  protected final Connection connection;

  protected String tableName;

  protected final ColumnMetadata columnMetadata;

  /**
   * The SQL type of xml columns.
   */
  protected final int xmlDataType = Types.SQLXML;

  private final List<Object[]> rows = new ArrayList<>();

  private final List<Integer> keyColumns = new ArrayList<>();

  /**
   * Reads all the rows.
   *
   * @param rs The rows of one table; closed once read.
   * @param session The session that selected them.
   * @param presenter Presenter for messages.
   * @param mode The mode of the rows.
   * @param catalogName The catalog of the table (can be <code>null</code>).
   * @param fetchSize Fetch size hint for the driver, 0 for its default.
   * @throws SQLException Data access error.
   */
  public JdbcRecordSet(ResultSet rs, DBSession session, DBMessagePresenter presenter, ResultSetMode mode,
      String catalogName, int fetchSize) throws SQLException {
    this(new QueryResult(rs, session), session, presenter, mode, catalogName, fetchSize);
  }

  /**
   * Reads all the rows, each value as the query result reads it.
   */
  public JdbcRecordSet(QueryResult result, DBSession session, DBMessagePresenter presenter, ResultSetMode mode,
      String catalogName, int fetchSize) throws SQLException {
    ResultSet rs = result.getResultSet();
    this.connection = session.getJdbcConnection();
    ResultSetMetaData md = rs.getMetaData();
    int count = md.getColumnCount();
    // Sized count + 1 so an index matches the JDBC column number. Index 0 of names and types is
    // left empty.
    String[] names = new String[count + 1];
    int[] types = new int[count + 1];
    for (int c = 1; c <= count; c++) {
      names[c] = md.getColumnName(c);
      types[c] = md.getColumnType(c);
    }
    columnMetadata = new ColumnMetadata(names, types);
    // The table and schema come from the first column; the result is taken to cover one table.
    String table = md.getTableName(1);
    String schema = md.getSchemaName(1);
    try (ResultSet r = rs) {
      // Must be set before the first next(). 0 leaves the driver's default.
      r.setFetchSize(fetchSize);
      while (r.next()) {
        Object[] row = new Object[count + 1];
        // Column 0 holds the row's 1-based position at reading time.
        row[0] = rows.size() + 1;
        for (int c = 1; c <= count; c++) {
          row[c] = result.readValue(c, types[c]);
        }
        rows.add(row);
      }
    }
    DatabaseMetaData dbmd = connection.getMetaData();
    if (schema == null || schema.isEmpty()) {
      // Some drivers do not tell the schema of a result column: take the table's from the catalog.
      try (ResultSet tables = dbmd.getTables(catalogName, null, table, null)) {
        // Only the first matching table's schema is used.
        schema = tables.next() ? tables.getString("TABLE_SCHEM") : null;
      }
    }
    // The name is used as it stands, unquoted, in the UPDATE and INSERT statements.
    tableName = schema == null || schema.isEmpty() ? table : schema + "." + table;
    // Sorted by KEY_SEQ, so a composite key keeps its key order whatever order the driver returns.
    TreeMap<Short, String> keys = new TreeMap<>();
    try (ResultSet pk = dbmd.getPrimaryKeys(catalogName, schema, table)) {
      while (pk.next()) {
        keys.put(pk.getShort("KEY_SEQ"), pk.getString("COLUMN_NAME"));
      }
    }
    for (String key : keys.values()) {
      // Matched by exact name among the selected columns, so the query must select every key
      // column.
      keyColumns.add(Arrays.asList(names).indexOf(key));
    }
  }

  public int getRowCount() {
    return rows.size();
  }

  public int getColumnCount() {
    // Includes column 0, the row number.
    return columnMetadata.names.length;
  }

  public Object getValueAt(int row, int column) {
    return rows.get(row)[column];
  }

  public void setValueAt(Object value, int row, int column) {
    rows.get(row)[column] = value;
  }

  public String getTableName() {
    return tableName;
  }

  public String getSqlColumnName(int column) {
    return columnMetadata.names[column];
  }

  /**
   * @return The JDBC type of a column.
   */
  public int getColumnDataType(int column) {
    return columnMetadata.getSqlType(column);
  }

  /**
   * @return The SQL type a column's values are bound with.
   */
  public int getColumnSqlType(int column) {
    return columnMetadata.getSqlType(column);
  }

  public String getRowCondition() {
    StringBuilder condition = new StringBuilder();
    for (int key : keyColumns) {
      if (condition.length() > 0) {
        condition.append(" AND ");
      }
      // For example "ID=? AND REV=?", in key order.
      condition.append(getSqlColumnName(key)).append("=?");
    }
    return condition.toString();
  }

  public void setRowKeyParameters(PreparedStatement statement, int firstIndex, int row) throws SQLException {
    for (int i = 0; i < keyColumns.size(); i++) {
      // Bound in the same order as getRowCondition lists the columns.
      statement.setObject(firstIndex + i, getValueAt(row, keyColumns.get(i)));
    }
  }

  public void updateValueAt(Object value, int row, int column) throws SQLException {
    // The database is written first, so a refused update leaves the in-memory value unchanged.
    updateXmlCell(column, value, row);
    setValueAt(value, row, column);
  }

  /**
   * Writes one cell of a stored row.
   *
   * @param columnIndex The column.
   * @param value The new value.
   * @param row The row.
   * @throws SQLException If the database refuses it.
   */
  protected void updateXmlCell(int columnIndex, Object value, int row) throws SQLException {
    String query = "UPDATE " + getTableName() + " SET " + getSqlColumnName(columnIndex) + " = ? WHERE "
        + getRowCondition();
    try (PreparedStatement statement = connection.prepareStatement(query)) {
      // The new value is parameter 1; the key parameters follow from 2.
      bind(statement, 1, columnIndex, value);
      setRowKeyParameters(statement, 2, row);
      statement.executeUpdate();
    }
  }

  public synchronized void insertRow(Object[] values) throws SQLException {
    StringBuilder names = new StringBuilder();
    StringBuilder places = new StringBuilder();
    // Starts at 1: column 0 is the row number and is never written. values is indexed like the
    // columns, so values[0] is ignored.
    for (int c = 1; c < getColumnCount(); c++) {
      names.append(c > 1 ? ", " : "").append(getSqlColumnName(c));
      places.append(c > 1 ? ", ?" : "?");
    }
    String query = "INSERT INTO " + tableName + " (" + names + ") VALUES (" + places + ")";
    try (PreparedStatement statement = connection.prepareStatement(query)) {
      for (int c = 1; c < getColumnCount(); c++) {
        // The parameter index equals the column index because column 0 takes no parameter.
        bind(statement, c, c, values[c]);
      }
      statement.executeUpdate();
    }
  }

  /**
   * Binds a cell's value: xml values as character data, others with their column's SQL type.
   */
  private void bind(PreparedStatement statement, int index, int column, Object value) throws SQLException {
    if (getColumnDataType(column) == xmlDataType) {
      // A null value binds as SQL NULL; anything else is sent as its string form.
      statement.setString(index, value == null ? null : String.valueOf(value));
    } else {
      statement.setObject(index, value, getColumnSqlType(column));
    }
  }
}
