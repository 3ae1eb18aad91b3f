package ro.dalvetec.db;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import ro.dalvetec.db.core.DBMessagePresenter;
import ro.dalvetec.db.core.MessagePresenter;
import ro.dalvetec.db.nxd.NxdSession;
import ro.dalvetec.db.session.DBSession;
import ro.dalvetec.i18n.MessageBundle;
import ro.dalvetec.i18n.MessageBundleProvider;

/**
 * The grid of one table: its stored rows, then one pending new row. Column 0 is the row number.
 */
public abstract class DBTableModel extends AbstractTableModel {

  protected static final MessageBundle messages = MessageBundleProvider.getMessageBundle();

  /**
   * The program's texts, under the name the DB2 and SQL Server table models (<code>ro.dalvetec.db.nxd.db2</code>,
   * <code>ro.dalvetec.db.sqlserver</code>) use.
   */
  protected static final MessageBundle resources = messages;

  protected final String tableName;

  protected final DBSession session;

  protected final String schemaName;

  protected final ResultSetMode mode;

  protected final DBMessagePresenter presenter;

  protected final List<Integer> dataTypes;

  protected final String catalogName;

  protected RecordSet recordSet;

  /**
   * The values of the pending new row, indexed by column.
   */
  protected Object[] newRowValues;

  /**
   * The record set, under the name the DB2 table model (<code>ro.dalvetec.db.nxd.db2</code>) uses.
   */
  protected RecordSet tableInfo;

  /**
   * The record set, under the name the XML cell tables use.
   */
  protected RecordSet tableData;

  /**
   * Presenter for messages and status, as the DB2 table model (<code>ro.dalvetec.db.nxd.db2</code>) names it.
   */
  protected MessagePresenter messagePresenter;

  protected SQLOptions sqlOptions;

  /**
   * The names of the columns read, indexed as the record set's columns.
   */
  protected String[] columnNames;

  /**
   * The names of the key columns, <code>null</code> for the table's primary key.
   */
  protected String[] keyColumns;

  /**
   * @param table The table or view.
   * @param session The session.
   * @param schemaName The schema (can be <code>null</code>).
   * @param mode The mode of the rows.
   * @param presenter Presenter for messages.
   * @param requestedTypeNames The column types the user asked for (not used).
   * @param dataTypes Column data types.
   * @throws SQLException Data access error.
   * @throws DBConnectionException If it fails to get a JDBC connection.
   */
  protected DBTableModel(String table, DBSession session, String schemaName, ResultSetMode mode,
      DBMessagePresenter presenter, String[] requestedTypeNames, List<Integer> dataTypes)
      throws SQLException, DBConnectionException {
    this.tableName = table;
    this.session = session;
    this.schemaName = schemaName;
    this.mode = mode;
    this.presenter = presenter;
    this.dataTypes = dataTypes;
    this.messagePresenter = presenter;
    // The catalog is read once here; a failure becomes a DBConnectionException.
    try {
      this.catalogName = session.getJdbcConnection().getCatalog();
    } catch (SQLException e) {
      throw new DBConnectionException(e.getMessage(), e);
    }
  }

  /**
   * @param table The table.
   * @param session The session.
   * @param schemaName The schema (can be <code>null</code>).
   * @param definition How the table is opened.
   * @param presenter Presenter for messages.
   * @param keyColumns The key columns the user chose (not used).
   * @throws SQLException Data access error.
   */
  protected DBTableModel(String table, DBSession session, String schemaName, TableDefinition definition,
      MessagePresenter presenter, String[] keyColumns) throws SQLException, DBConnectorException {
    this.tableName = table;
    this.session = session;
    this.schemaName = schemaName;
    this.mode = definition.getMode();
    // Adapts the MessagePresenter to a DBMessagePresenter through its showError method.
    this.presenter = presenter::showError;
    this.dataTypes = null;
    // Unlike the first constructor, a failure to read the catalog propagates as an SQLException.
    this.catalogName = session.getJdbcConnection().getCatalog();
  }

  /**
   * The model of a table as the DB2 connector (<code>ro.dalvetec.db.nxd.db2</code>) opens it.
   *
   * @param docName The name the editor shows.
   * @param session The session.
   * @param tableName The qualified table.
   * @param sqlOptions The introspection options.
   * @param presenter Presenter for messages and status.
   * @param primaryKeys The key columns, <code>null</code> for the table's primary key.
   */
  protected DBTableModel(String docName, NxdSession session, String tableName, SQLOptions sqlOptions,
      MessagePresenter presenter, String[] primaryKeys) throws SQLException, DBException {
    // The name arrives qualified, so the schema stays null and load uses the name as it is.
    this(tableName, session, null, ResultSetMode.UPDATABLE, presenter::showError, null, null);
    this.messagePresenter = presenter;
    this.sqlOptions = sqlOptions;
    this.keyColumns = primaryKeys;
  }

  /**
   * Selects the table's rows and builds the record set.
   *
   * @throws SQLException Data access error.
   */
  public void load() throws SQLException {
    String name = schemaName == null ? tableName : schemaName + "." + tableName;
    // ORDER BY 1 sorts on the first column, so a reload returns the rows in a repeatable order.
    QueryHandler handler = QueryHandler.execute("SELECT * FROM " + name + " ORDER BY 1", session, new String[0], name);
    // All three names point to one record set; subclasses may read any of them.
    recordSet = tableInfo = tableData = createRecordSet(createQueryResult(handler, 0), 0);
    columnNames = new String[recordSet.getColumnCount()];
    Arrays.setAll(columnNames, recordSet::getSqlColumnName);
    // Each load starts a new, empty pending row; values entered before are dropped.
    newRowValues = new Object[recordSet.getColumnCount()];
    // Structure, not just data, changed: a reload can change the columns.
    fireTableStructureChanged();
  }

  /**
   * @param maxRows The most rows read, 0 for all.
   * @return The rows a query selected.
   */
  protected QueryResult createQueryResult(QueryHandler queryHandler, int maxRows) throws SQLException {
    return new QueryResult(queryHandler.getResultSet(), session);
  }

  /**
   * Creates the record set over the selected rows.
   *
   * @param queryResult The selected rows.
   * @param startRow The start row.
   * @return The record set.
   * @throws SQLException Database error.
   */
  protected RecordSet createRecordSet(QueryResult queryResult, int startRow) throws SQLException {
    return new JdbcRecordSet(queryResult, session, presenter, mode, catalogName, 0);
  }

  public Object getCellValue(int row, int column) {
    return getValueAt(row, column);
  }

  /**
   * Validates a cell's XML.
   *
   * @return <code>true</code> when it is valid, <code>false</code> when it was not validated.
   */
  public boolean validateCell(int row, int column) throws SQLException {
    return false;
  }

  public boolean isCellValidationSupported() {
    return false;
  }

  /**
   * Sets a cell from a file the user chooses.
   *
   * @return <code>true</code> when the cell was set.
   */
  public boolean insertCellValue(int row, int column) throws SQLException, IOException {
    return false;
  }

  /**
   * Sets a cell from a value the user chooses, e.g. a file, as the XML cell tables name it.
   *
   * @return <code>true</code> when the cell was set.
   */
  public boolean updateCell(int row, int column) throws SQLException, IOException {
    return false;
  }

  public int getRowCount() {
    // One more than the stored rows, for the pending row. Needs load() first, as recordSet is null
    // until then.
    return recordSet.getRowCount() + 1;
  }

  public int getColumnCount() {
    return recordSet.getColumnCount();
  }

  @Override
  public String getColumnName(int column) {
    // Column 0 shows '#'; the others take the record set's SQL names.
    return column == 0 ? "#" : recordSet.getSqlColumnName(column);
  }

  public Object getValueAt(int row, int column) {
    // A row index equal to the stored count is the pending row; with 3 stored rows, row 3.
    return row == recordSet.getRowCount() ? newRowValues[column] : recordSet.getValueAt(row, column);
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    // Column 0, the row number, is read-only.
    return column > 0;
  }

  /**
   * Sets a cell: a stored row's cell is written to the database, the pending row's is kept in memory. A refused
   * value is reported through the presenter and the cell keeps its value.
   */
  @Override
  public void setValueAt(Object value, int row, int column) {
    // The pending row only changes memory until insertRow.
    if (row == recordSet.getRowCount()) {
      newRowValues[column] = value;
    } else {
      try {
        recordSet.updateValueAt(value, row, column);
      } catch (SQLException e) {
        presenter.showError(e.getMessage());
        // Returns before firing, so the grid still shows the old value.
        return;
      }
    }
    fireTableCellUpdated(row, column);
  }

  /**
   * Inserts the pending new row into the table, then reads the rows again.
   *
   * @throws SQLException If the database refuses the row; the pending row keeps its values.
   */
  public void insertRow() throws SQLException {
    // Inserted before reloading: if the database refuses, nothing below runs and the pending
    // values stay.
    recordSet.insertRow(newRowValues);
    // load() replaces newRowValues, so the inserted array is kept to be cleared afterwards.
    Object[] inserted = newRowValues;
    load();
    // Clears the old array for any holder still referencing it; if load fails after the insert, it
    // is not cleared.
    Arrays.fill(inserted, null);
  }
}
