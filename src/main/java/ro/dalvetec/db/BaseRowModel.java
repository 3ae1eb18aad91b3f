package ro.dalvetec.db;

import java.sql.ResultSet;
import java.sql.SQLException;

import ro.dalvetec.db.connection.ConnectionHolder;
import ro.dalvetec.db.core.DBMessagePresenter;
import ro.dalvetec.db.core.MessagePresenter;
import ro.dalvetec.db.session.DBSession;

/**
 * A {@link JdbcRecordSet} under the names the PostgreSQL XML table (<code>ro.dalvetec.db.nxd.postgres</code>) uses.
 */
public class BaseRowModel extends JdbcRecordSet implements RowModel {

  /**
   * The kind of xml columns.
   */
  public static final int XML_KIND = 3;

  /**
   * Field initializers run after the super constructor, so this holds the metadata that
   * constructor set.
   */
  protected final ColumnMetadata columnTypes = columnMetadata;

  public BaseRowModel(ResultSet rs, ConnectionHolder connection, MessagePresenter messagePresenter,
      TableMetadata table, String tableName, int nRow) throws SQLException {
    super(rs, (DBSession) connection, (DBMessagePresenter) messagePresenter, ResultSetMode.UPDATABLE, null, nRow);
  }

  /**
   * @return {@link #XML_KIND} for an xml column, 0 for the others.
   */
  public int getColumnKind(int column) {
    return getColumnDataType(column) == xmlDataType ? XML_KIND : 0;
  }

  @Override
  protected void updateXmlCell(int columnIndex, Object value, int row) throws SQLException {
    // Routed through updateValue so subclasses can change how a cell is written.
    updateValue(columnIndex, value, row);
  }

  /**
   * Writes one cell of a stored row.
   */
  protected void updateValue(int column, Object value, int row) throws SQLException {
    // Must call the superclass's updateXmlCell; calling this class's would loop back here.
    super.updateXmlCell(column, value, row);
  }
}
