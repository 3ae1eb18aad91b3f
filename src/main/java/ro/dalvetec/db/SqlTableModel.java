package ro.dalvetec.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ro.dalvetec.db.core.ModelContext;
import ro.dalvetec.db.nxd.XmlSession;

/**
 * The grid of the rows a query selects, read through a scrollable result set. Column 0 is the row number.
 */
public abstract class SqlTableModel extends DatabaseTableModel {

  protected final String query;

  protected final XmlSession session;

  protected final TableIdentifier tableIdentifier;

  protected final ModelContext context;

  /**
   * The indexes of the xml columns, <code>null</code> when not known.
   */
  protected final List xmlColumnIndexes;

  protected RowModel rowModel;

  /**
   * The values of the pending new row, indexed by column.
   */
  protected Object[] insertRowValues;

  /**
   * @param query The query.
   * @param label The grid's title.
   * @param tableIdentifier The table the rows are of, <code>null</code> when not known.
   * @param types The column types the user asked for (not used).
   * @param xmlIndexes The indexes of the xml columns, <code>null</code> when not known.
   */
  public SqlTableModel(String query, XmlSession session, String label, TableIdentifier tableIdentifier,
      ModelContext context, String[] types, List xmlIndexes) throws SQLException, ModelException {
    // Only the schema of the table identifier is passed on; a null identifier passes a null
    // schema.
    super(label, session, tableIdentifier == null ? null : tableIdentifier.getSchema(), ResultSetMode.UPDATABLE,
        context, types, null);
    this.query = query;
    this.session = session;
    this.tableIdentifier = tableIdentifier;
    this.context = context;
    this.xmlColumnIndexes = xmlIndexes;
  }

  /**
   * Runs the query and builds the row model.
   */
  @Override
  public void load() throws SQLException {
    // A scroll-insensitive result set is required, because ResultSetModel moves with last() and
    // absolute(), which a forward-only result set refuses.
    Statement statement = session.getJdbcConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
        ResultSet.CONCUR_READ_ONLY);
    // The statement is closed when its result set is.
    statement.closeOnCompletion();
    recordSet = createRecordSet(new QueryResult(statement.executeQuery(query), session), 0);
    // This is one array under two names, sized to include column 0.
    newRowValues = new Object[recordSet.getColumnCount()];
    insertRowValues = newRowValues;
    // This fires after the record set is replaced, so the grid rereads columns and headers.
    fireTableStructureChanged();
  }

  /**
   * Runs the query again.
   */
  public void reloadRows() throws SQLException, ModelException {
    load();
  }

  /**
   * @return Whether all the rows are read.
   */
  public boolean isFullyLoaded() {
    return true;
  }

  @Override
  protected RecordSet createRecordSet(QueryResult queryResult, int startRow) throws SQLException {
    rowModel = createRowModel(queryResult, startRow);
    return rowModel;
  }

  /**
   * @param fetchMode How the rows are fetched.
   */
  protected abstract RowModel createRowModel(QueryResult queryResult, int fetchMode) throws SQLException;

  /**
   * @return The column's header, as the row model shows it.
   */
  @Override
  public String getColumnName(int column) {
    // Column 0 and models that are not ResultSetModel keep the base header.
    return column > 0 && rowModel instanceof ResultSetModel ? ((ResultSetModel) rowModel).getDisplayColumnName(column)
        : super.getColumnName(column);
  }

  public boolean canEditCell(int row, int column) throws SQLException {
    // Column 0 is the row number and is never editable.
    return column > 0;
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    try {
      return canEditCell(row, column);
    } catch (SQLException e) {
      // A failed check makes the cell read-only instead of throwing from the grid.
      return false;
    }
  }

  public boolean isRowInsertable() {
    return true;
  }

  /**
   * @return The select list of the query.
   */
  public String getColumnList() {
    // The search uses an uppercase copy, so "from" in any case is found.
    int from = query.toUpperCase().indexOf(" FROM ");
    // This expects the query to start with "SELECT " (7 characters): "SELECT a, b FROM t" gives
    // "a, b". With no FROM, it returns the rest of the query.
    return query.substring("SELECT ".length(), from < 0 ? query.length() : from).trim();
  }
}
