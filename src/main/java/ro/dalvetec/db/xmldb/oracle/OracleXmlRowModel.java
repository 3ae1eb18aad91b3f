package ro.dalvetec.db.xmldb.oracle;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import oracle.jdbc.OraclePreparedStatement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.basic.util.NumberParserUtil;
import ro.dalvetec.db.PathUtils;
import ro.dalvetec.db.ResultSetModel;
import ro.dalvetec.db.TableIdentifier;
import ro.dalvetec.db.model.JdbcSession;
import ro.dalvetec.db.core.ModelContext;

/**
 * Model for an XMLType table. This model is an Oracle managed model
 * that extends {@link ResultSetModel}.
 */
public class OracleXmlRowModel extends ResultSetModel {

  // ============= Static fields =============

  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager
      .getLogger(OracleXmlRowModel.class.getName());

  // ============= Instance fields =============

  /**
   * The list of XML type columns.
   */
  private List xmlColumnIndexes;
  /**
   * <code>true</code> if the select from the model contains the rowid column.
   */
  private boolean hasRowIdColumn = false;
  /**
   * 1 if the select contains the rowidcolumn, 0 otherwise.
   */
  private int rowIdOffset = 0;
  /**
   * The column names that may contain the rowid column.
   */
  private String[] savedColumnNames = null;

  // ============= Constructors =============

  /**
   * Constructs a model.
   *
   * @param resultSet The result set.
   * @param connection  The DB connection.
   * @param context  The model context.
   * @param tableId  The update key.
   * @param query The query this model represents.
   * @param fetchedRowCount The number of fetched rows.
   * @param xmlCols The list with the xml columns positions if they exists.
   * @throws SQLException Exception
   */
  public OracleXmlRowModel(
      ResultSet resultSet,
      JdbcSession connection,
      ModelContext context,
      TableIdentifier tableId,
      String query,
      int fetchedRowCount,
      List xmlCols) throws SQLException {

    super(resultSet, connection, context, tableId, query, fetchedRowCount);
    xmlColumnIndexes = xmlCols;
    // The rowid check only matches "ROWID," followed directly by a comma, case-insensitively; a
    // query selecting ROWID as its last column or with a space before the comma leaves the offset
    // at 0.
    hasRowIdColumn = query.toUpperCase().indexOf("ROWID,") != -1;
    rowIdOffset = hasRowIdColumn ? 1 : 0;

    // Keep the full column names here before detectUpdateKey replaces columnNames with {"ROWID"};
    // getColumnType swaps them back in temporarily.
    savedColumnNames = columnNames;
    detectUpdateKey(tableId, query);
  }

  /**
   * @see ResultSetModel#detectUpdateKey(TableIdentifier, String)
   */
  @Override
  protected void detectUpdateKey(TableIdentifier tableIdentifier, String query)
      throws SQLException {
    String noSchemaTableName = null;
    // Without an explicit identifier the table name comes from the driver metadata of column 1; an
    // empty name disables updates by nulling the key and the names.
    if (tableIdentifier == null) {
      noSchemaTableName = columnInfo.getTableNameAt(1);
      if (noSchemaTableName == null || noSchemaTableName.trim().length() == 0) {
        updateKeyColumnIndexes = null;
        columnNames = null;
        errorMessage = "No support in Oracle JDBC driver for detecting the table name.";
        return;
      }
    }
    errorMessage = null;
    // With a rowid in the select, the rowid column (result set column 1) alone identifies a row,
    // so no primary key lookup is needed.
    if (hasRowIdColumn) {
      try {
        columnNames = new String[] {"ROWID"};
        updateKeyColumnIndexes = new int[] {1};
        if (tableIdentifier != null) {
          tableName = PathUtils.resolveUpdateKey(
              tableIdentifier.getSchema(),
              tableIdentifier.getCatalog(),
              tableIdentifier.getTable(),
              fetchMode);
        } else {
          tableName = PathUtils.resolveUpdateKey(
              columnInfo.getSchemaAt(1),
              columnInfo.getCatalogAt(1),
              columnInfo.getTableNameAt(1),
              fetchMode);
        }

      } catch (Exception e) {
        errorMessage = e.getMessage();
        logger.error("Unable to detect the update key due to: " + errorMessage);
      }
    } else {
      super.detectUpdateKey(tableIdentifier, query);
    }
  }

  /** 
   * @see ResultSetModel#getValueAt(int, int)
   */
  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {

    //Check if the column is a XMLType
    if (xmlColumnIndexes != null && xmlColumnIndexes.contains(NumberParserUtil.valueOfInteger(columnIndex))) {
      try {
        Object value = null;
        // The cache key uses the result set column index, shifted past the rowid, so it matches
        // the keys stored by the base model. Example: row 3, column 2 with a rowid gives "3,3".
        String key = new StringBuffer().append(rowIndex).append(',').append(columnIndex + rowIdOffset).toString();
        value = valueCache.get(key);
        if (value == null) {
          value = clobCache.get(key);

          // A key stored with a null value marks a cell already read as SQL NULL, so the result
          // set is not read again.
          if (value == null && clobCache.containsKey(key)){
            return null;
          }
        }

        if (value == null) {
          // Model rows are 0-based while ResultSet.absolute is 1-based.
          resultSet.absolute(rowIndex + 1);
          value = PathUtils.readColumnValue(resultSet,
              columnIndex + rowIdOffset,
              getColumnType(columnIndex));
        }
        clobCache.put(key, value);
        return value;
      } catch (Exception e) {
        if (logger.isDebugEnabled()) {
          logger.debug(e, e);
        }

        //Remember the SQL exception.
        if (e instanceof SQLException) {
          lastSqlException = (SQLException)e;
        }

        // On failure the cell shows the localized "Error" text instead of throwing, and SQL errors
        // are kept in lastSqlException.
        return messages.getString("Error");
      }
    }

    //The first column is not shifted by the rowid offset.
    if (columnIndex == 0) {
      return super.getValueAt(rowIndex, columnIndex);
    }
    return super.getValueAt(rowIndex, columnIndex + rowIdOffset);
  }

  /**
   * 
   * @see ro.dalvetec.db.ResultSetModel#getTextAt(int, int)
   */
  @Override
  public Object getTextAt(int rowIndex, int columnIndex) {

    //Check if the column is a XMLType
    if (xmlColumnIndexes != null && xmlColumnIndexes.contains(NumberParserUtil.valueOfInteger(columnIndex))) {
      try {
        Object value = null;
        String key = new StringBuffer().append(rowIndex).append(',').append(columnIndex +rowIdOffset).toString();
        // Unlike getValueAt, this reads the CLOB text straight from the result set and caches
        // nothing, so each call re-reads the column.
        value = valueCache.get(key);
        if (value == null) {
          resultSet.absolute(rowIndex + 1);

          // XMLType columns are expected to be fetched as CLOB; any other object type fails the
          // cast and yields the "Error" text.
          Clob clob = (Clob)resultSet.getObject(columnIndex + rowIdOffset);
          if (clob != null) {
            value = IOUtil.read(clob.getCharacterStream()).toString();
          } else {
            value = null;
          }
        }

        return value;
      } catch (Exception e) {
        if (logger.isDebugEnabled()) {
          logger.debug(e, e);
        }

        //Remember the SQL exception.
        if (e instanceof SQLException) {
          lastSqlException = (SQLException)e;
        }

        return messages.getString("Error");
      }
    }

    //The first column is not shifted by the rowid offset.
    if (columnIndex == 0) {
      return super.getTextAt(rowIndex, columnIndex);
    }
    return super.getTextAt(rowIndex, columnIndex + rowIdOffset);
  }

  /**
   * @see ResultSetModel#updateCell(int, Object, int)
   */
  @Override
  protected void updateCell(int columnIndex, Object objValue, int row) throws SQLException {
    if (getColumnType(columnIndex) == XMLTYPE) {
      StringBuilder command = new StringBuilder();
      command.append("UPDATE ").append(getTableName()).append(" ");
      // The new value is bound as a CLOB and converted with XMLType(?) on the server side, so long
      // documents are not limited by VARCHAR size.
      command.append("SET ").append(getSqlColumnName(columnIndex)).append(" = XMLType(?) ");
      command.append("WHERE ").append(getWhereClause());

      try(OraclePreparedStatement statement =
          (OraclePreparedStatement)connection.prepareStatement(command.toString())) {

        if (objValue == null) {
          statement.setStringForClob(1, null);
        }
        else {
          statement.setStringForClob(1, String.valueOf(objValue));
        }

        // Parameter 1 is the XML value, so the update key binds from parameter 2 on.
        bindUpdateKey(statement, 2, row);
        statement.executeUpdate();
      }
    }
    else {
      super.updateCell(columnIndex, objValue, row);
    }
  }

  /** 
   * @see ro.dalvetec.db.ResultSetModel#mapColumnIndex(int)
   */
  @Override
  protected int mapColumnIndex(int columnIndex) throws SQLException {
    //Skip the rowid column.
    return super.mapColumnIndex(columnIndex + rowIdOffset);
  }
  
  /**
   * @see javax.swing.table.TableModel#getColumnName(int)
   */
  @Override
  public String getColumnName(int columnIndex) {
    String name = null;
    if (columnIndex == 0) {
      name = super.getColumnName(columnIndex);
    }
    else {
      name = super.getColumnName(columnIndex + rowIdOffset);
    }

    if (xmlColumnIndexes != null
        && xmlColumnIndexes.contains(NumberParserUtil.valueOfInteger(columnIndex))) {
      // XMLType column names hold a quoted name; only the text between the first and the last
      // double quote is kept. A name without quotes makes substring throw.
      name = name.substring(
          name.indexOf("\"") + 1,
          name.lastIndexOf("\""));
    }
    return name;
  }

  /**
   * @see OracleXmlRowModel#getColumnName(int)
   */
  public String getDisplayColumnName(int columnIndex) {
    //Check if the column is a XMLType
    if (xmlColumnIndexes != null && xmlColumnIndexes.contains(NumberParserUtil.valueOfInteger(columnIndex))) {
      return getColumnName(columnIndex) + " [SYS.XMLTYPE]";
    }

    String name = null;
    name = getColumnName(columnIndex);

    if (columnIndex == 0) {
      return name;
    }

    // The type name is looked up with the shifted index, since the base metadata still includes
    // the rowid column.
    return name  + " [" + getColumnTypeName(columnIndex + rowIdOffset).toUpperCase() + "]";
  }

  /**
   * @see ro.dalvetec.db.ResultSetModel#getColumnType(int)
   */
  @Override
  public int getColumnType(int columnIndex) {

    //Check if the column is a XMLType.
    if (columnTypes[columnIndex + rowIdOffset] == DEFAULT_TYPE) {
      if (xmlColumnIndexes != null && xmlColumnIndexes.contains(NumberParserUtil.valueOfInteger(columnIndex))) {
        columnTypes[columnIndex + rowIdOffset] = XMLTYPE;
        return columnTypes[columnIndex + rowIdOffset];
      }
    }

    //Get the first column type
    if (columnIndex == 0) {
      return super.getColumnType(columnIndex);
    }

    //Get the column type from the savedColumnNames
    String[] savedColumns = columnNames;
    // The base lookup needs the real column names, not the rowid-only key names set by
    // detectUpdateKey; finally restores them even if the lookup throws.
    columnNames = savedColumnNames;
    try {
      return super.getColumnType(columnIndex + rowIdOffset);
    }  finally {
      columnNames = savedColumns;
    }
  }

  /**
   * Get the number of columns in table. Excluding the rowidcolumn. 
   * 
   * @see ro.dalvetec.db.ResultSetModel#getColumnCount()
   */
  @Override
  public int getColumnCount() {
    return super.getColumnCount() - rowIdOffset;
  }

  /**
   * @see ro.dalvetec.db.ResultSetModel#bindUpdateKey(PreparedStatement, int, int)
   */
  @Override
  public void bindUpdateKey(PreparedStatement ps, int destIndex, int dataIndex) throws
      SQLException {
    if (hasRowIdColumn) {
      try {
        // Binds the rowid of the given row; a failure is recorded in lastSqlException and thrown.
        resultSet.absolute(dataIndex + 1);
        ps.setString(destIndex,
            resultSet.getString(updateKeyColumnIndexes[0]));
      }
      catch (Exception e) {
        if (logger.isDebugEnabled()) {
          logger.debug(e, e);
        }

        //Remember the SQL exception.
        if (e instanceof SQLException) {
          lastSqlException = (SQLException)e;
        }
        throw e instanceof SQLException ? (SQLException)e : new SQLException(e.getMessage(), e);
      }
    }
    else {
      super.bindUpdateKey(ps, destIndex, dataIndex);
    }
  }

  /** 
   * @see ro.dalvetec.db.ResultSetModel#getColumnClass(int)
   */
  @Override
  public Class getColumnClass(int columnIndex) {
    Class result = null; 
    if (columnIndex == 0) {
      result = super.getColumnClass(columnIndex);
    }
    else {
      result = super.getColumnClass(columnIndex + rowIdOffset);
    }      
    return result;
  }

  /**
   * Inserts a row, wrapping the XMLType values with XMLType().
   *
   * @param values The row values.
   * @throws SQLException Exception
   */
  public synchronized void insertRow(Object[] values) throws SQLException
  {
    StringBuffer sb = new StringBuffer();

    // Avoid inserting in the ROWID column
    sb.append("insert into ")
        .append(tableName)
        .append(" (");

    // Columns start at 1, leaving out column 0. The bind positions below use the same i, so they
    // line up with the placeholders.
    for (int i = 1; i < getColumnCount(); i++) {
      if (i > 1) {
        sb.append(", ");
      }
      sb.append(getColumnName(i));
    }

    sb.append(") values (");
    for (int i = 1; i < getColumnCount(); i++) {
      if (getColumnType(i) == XMLTYPE) {
        if (i == 1) {
          sb.append("XMLType(?)");
        } else {
          sb.append(", XMLType(?)");
        }

      } else {
        if (i == 1) {
          sb.append("?");
        } else {
          sb.append(", ?");
        }
      }
    }

    sb.append(")");

    try(OraclePreparedStatement statement =
      (OraclePreparedStatement) connection.prepareStatement(sb.toString())) {

      // Set values as objects
      for (int i = 1; i < getColumnCount(); i++) {
        if (getColumnType(i) == XMLTYPE) {
          // A null XML value is sent as SQL NULL, not as the text "null".
          statement.setStringForClob(i, values[i] == null ? null : String.valueOf(values[i]));
        } else {
          statement.setObject(i, values[i], columnInfo.getSqlTypeAt(i + rowIdOffset));
        }
      }

      statement.executeUpdate();
    }
  }

  /**
   * @see ro.dalvetec.db.ResultSetModel#storeValue(java.lang.Object, int, int)
   */
  @Override
  protected void storeValue(Object value, int rowIndex, int colIndex){
    if (colIndex > 0) {
      super.storeValue(value, rowIndex, colIndex + rowIdOffset);
    }
    else {
      super.storeValue(value, rowIndex, colIndex);
    }
  }

  /**
   * Returns the type of the column, given its index including the rowid column.
   *
   * @param columnIndex The column index including the rowid column.
   * @return The column type.
   */
  protected int getBaseColumnType(int columnIndex) {
      return getColumnType(columnIndex - rowIdOffset);
  }
}
