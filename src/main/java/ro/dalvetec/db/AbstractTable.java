package ro.dalvetec.db;

import java.sql.SQLException;
import java.util.List;

import ro.dalvetec.db.connection.ConnectionHolder;
import ro.dalvetec.db.core.DBMessagePresenter;
import ro.dalvetec.db.core.MessagePresenter;
import ro.dalvetec.db.session.DBSession;

/**
 * A {@link DBTableModel} under the names the PostgreSQL session and table of <code>ro.dalvetec.db.nxd.postgres</code>
 * use: its record set is a {@link RowModel}.
 */
public abstract class AbstractTable extends DBTableModel {

  protected final MessagePresenter messagePresenter;

  protected final TableMetadata metadata;

  protected final List<Integer> keyColumns;

  protected RowModel table;

  /**
   * The values of the pending new row.
   */
  protected Object[] data;

  protected AbstractTable(String tableName, ConnectionHolder connection, String tableDisplayName,
      TableMetadata table, MessagePresenter messagePresenter, String[] readableColumnsOnComments,
      List<Integer> keyColumns) throws SQLException, DBException {
    // The connection and presenter are cast, so they must be a DBSession and a DBMessagePresenter;
    // the schema comes from the table's metadata.
    super(tableName, (DBSession) connection, table.getSchemaName(), ResultSetMode.UPDATABLE,
        (DBMessagePresenter) messagePresenter, readableColumnsOnComments, null);
    this.messagePresenter = messagePresenter;
    this.metadata = table;
    this.keyColumns = keyColumns;
  }

  /**
   * Creates the row model over the selected rows.
   */
  protected abstract RowModel createRowModel(QueryResult rowSource, int nRow) throws SQLException;

  @Override
  protected RecordSet createRecordSet(QueryResult queryResult, int startRow) throws SQLException {
    // Kept also as a RowModel so subclasses reach its own methods.
    table = createRowModel(queryResult, startRow);
    return table;
  }

  @Override
  public void load() throws SQLException {
    super.load();
    // load() replaces newRowValues with a new array each time, so data must be pointed at it again
    // afterwards.
    data = newRowValues;
  }
}
