package ro.dalvetec.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ro.dalvetec.db.common.ModelContext;
import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.core.DBMessagePresenter;
import ro.dalvetec.db.nxd.XmlDbSession;
import ro.dalvetec.db.session.DBSession;

/**
 * A {@link DBTableModel} under the name the XML database sessions use. Its grids over a query read their rows
 * through a {@link DataModel} that the subclass creates.
 */
public abstract class DatabaseTableModel extends DBTableModel {

  protected String query;

  protected TableDescriptor tableDescriptor;

  protected ModelContext modelContext;

  /**
   * The indexes of the XML columns.
   */
  protected List xmlColumns;

  protected DataModel dataModel;

  protected DatabaseTableModel(String table, DBSession session, String schemaName, ResultSetMode mode,
      DBMessagePresenter presenter, String[] requestedTypeNames, List<Integer> dataTypes)
      throws SQLException, DBConnectionException {
    super(table, session, schemaName, mode, presenter, requestedTypeNames, dataTypes);
  }

  /**
   * A grid over a query: runs it and reads its rows.
   *
   * @param name The table's name.
   * @param session The session.
   * @param query The query that selects the rows.
   * @param table The table.
   * @param context What the grid is for (can be <code>null</code>).
   * @param columnNames The column types the user asked for (not used).
   * @param xmlColumnIndexes The indexes of the XML columns.
   */
  public DatabaseTableModel(String name, XmlDbSession session, String query, TableDescriptor table,
      ModelContext context, String[] columnNames, List xmlColumnIndexes) throws SQLException, DataModelException {
    // Messages of the superclass go to the session's presenter as a DBMessage tagged with this
    // grid's name.
    super(name, session, table.getSchema(), ResultSetMode.UPDATABLE,
        message -> session.presentMessage(new DBMessage(2, message, name)), columnNames, null);
    this.query = query;
    this.tableDescriptor = table;
    this.modelContext = context;
    this.xmlColumns = xmlColumnIndexes;
    // Runs the query from this constructor, so a subclass's createRowSetModel is called before the
    // subclass's own fields are initialized.
    refresh();
  }

  /**
   * Runs the query again and reads its rows.
   */
  public void refresh() throws SQLException, DataModelException {
    load();
  }

  @Override
  public void load() throws SQLException {
    Statement statement = session.getJdbcConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
        ResultSet.CONCUR_READ_ONLY);
    // The same model serves as both the record set and the data model. Its limit of 0 reads every
    // row. The statement is scroll-insensitive and read-only.
    recordSet = dataModel = createRowSetModel(new QueryResult(statement.executeQuery(query), session), 0);
    // Sized to the new column count. Every load starts the pending new row empty, so the previous
    // one is dropped.
    newRowValues = new Object[recordSet.getColumnCount()];
    // Fired as a structure change because running the query again may change the columns, not just
    // the rows.
    fireTableStructureChanged();
  }

  @Override
  protected RecordSet createRecordSet(QueryResult queryResult, int startRow) throws SQLException {
    return createRowSetModel(queryResult, startRow);
  }

  /**
   * Creates the model of the selected rows of a grid over a query.
   *
   * @param result The selected rows.
   * @param limit The most rows shown, 0 for all.
   */
  protected DataModel createRowSetModel(QueryResult result, int limit) throws SQLException {
    // A subclass must override this. Otherwise load, and so the query constructor, always fails.
    throw new SQLException("No row model for " + tableName);
  }

  /**
   * @return <code>true</code> when the pending new row holds a value.
   */
  public boolean hasNewRow() {
    // With no columns there is no value, so the result is false.
    for (Object value : newRowValues) {
      if (value != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return The selected columns, as the query lists them.
   */
  public String getColumnList() {
    // Finds the first " FROM " in any case. The list runs from after "SELECT " up to it, or to the
    // end if there is none. For example "SELECT a, b FROM t" gives "a, b".
    int from = query.toUpperCase().indexOf(" FROM ");
    return query.substring("SELECT ".length(), from < 0 ? query.length() : from).trim();
  }
}
