package ro.dalvetec.db;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ro.dalvetec.db.common.ModelContext;
import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.nxd.XmlDbSession;

/**
 * The grid of a query's rows, read through a {@link DataModel} that the subclass creates; then one pending new
 * row.
 */
public abstract class DatabaseTableModel extends DBTableModel {

  protected final String query;

  protected final TableDescriptor tableDescriptor;

  protected final ModelContext modelContext;

  /**
   * The indexes of the XML columns.
   */
  protected final List xmlColumns;

  protected DataModel dataModel;

  /**
   * Runs the query and reads its rows.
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
    super(name, session, table.getSchema(), ResultSetMode.UPDATABLE,
        message -> session.presentMessage(new DBMessage(2, message, name)), columnNames, null);
    this.query = query;
    this.tableDescriptor = table;
    this.modelContext = context;
    this.xmlColumns = xmlColumnIndexes;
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
    recordSet = dataModel = createRowSetModel(new QueryResult(statement.executeQuery(query), session), 0);
    newRowValues = new Object[recordSet.getColumnCount()];
    fireTableStructureChanged();
  }

  @Override
  protected RecordSet createRecordSet(QueryResult queryResult, int startRow) throws SQLException {
    return createRowSetModel(queryResult, startRow);
  }

  /**
   * Creates the model of the selected rows.
   *
   * @param result The selected rows.
   * @param limit The most rows shown, 0 for all.
   */
  protected abstract DataModel createRowSetModel(QueryResult result, int limit) throws SQLException;

  /**
   * @return <code>true</code> when a cell can be edited in the grid.
   */
  public boolean canEditCell(int row, int column) throws SQLException {
    return column > 0;
  }

  public boolean isUpdatable() {
    return true;
  }

  /**
   * Loads an XML file the user chooses into a cell.
   *
   * @return <code>false</code> when the user cancels.
   */
  public abstract boolean importXmlFile(int row, int column) throws SQLException, IOException;

  /**
   * @return <code>true</code> when the pending new row holds a value.
   */
  public boolean hasNewRow() {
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
    String select = query.substring(query.toUpperCase().indexOf("SELECT") + 6);
    return select.substring(0, select.toUpperCase().lastIndexOf(" FROM ")).trim();
  }
}
