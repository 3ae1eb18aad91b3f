/*
 * Table model for PostgreSQL that builds PostgresXmlTable row models and can fill a cell from an
 * XML file the user picks. loadXmlFile gets a path from the session's dialogs provider and reads
 * the file. It then either keeps the text in the pending new row or writes it through XMLPARSE
 * before updating the model.
 */
package ro.dalvetec.db.nxd.postgres;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.db.AbstractTable;
import ro.dalvetec.db.DBException;
import ro.dalvetec.db.JdbcUtil;
import ro.dalvetec.db.RowModel;
import ro.dalvetec.db.QueryResult;
import ro.dalvetec.db.TableMetadata;
import ro.dalvetec.db.connection.ConnectionHolder;
import ro.dalvetec.db.core.MessagePresenter;
import ro.dalvetec.xml.encoding.EncodingSupport;

/**
 * Table model.
 *
 */
public class PostgresTable extends AbstractTable {

  /**
   * The session that created this table.
   */
  private PostgresSession session = null;

  /***
   * Constructor.
   *
   * @param tableName The table name.
   * @param connection The connection to the database.
   */
  protected PostgresTable(String tableName, ConnectionHolder connection,
      String tableDisplayName, TableMetadata table, MessagePresenter messagePresenter,
      String[] readableColumnsOnComments,
      List<Integer> keyColumns)
          throws SQLException, DBException
  {
    super(
        tableName, connection, tableDisplayName, 
        table, messagePresenter, readableColumnsOnComments, keyColumns);
    // The connection holder must be a PostgresSession; any other holder makes this cast throw
    // ClassCastException.
    session = (PostgresSession) connection;
  }

  /**
   * Create a row model.
   *
  * @param rowSource the source of the RowModel.
   * @return RowModel new created instance.
   */
  protected RowModel createRowModel(QueryResult rowSource, int nJavaType)
      throws SQLException
  {
      return new PostgresXmlTable(
              rowSource.getResultSet(), rowSource.getConnectionHolder(), messagePresenter,
              metadata, tableName, nJavaType, keyColumns
              );
  }

  /**
   * Load a file in a cell.
   *
   * @param nLine The line number.
   * @param column The column number.
   */
  public boolean loadXmlFile(int nLine, int column) throws SQLException, IOException
  {
    File file = null;
    String tempPath = session.getDialogsProvider().chooseFilePath(
        "xml", messages.getString("XML_Document"));
    if (null != tempPath) {
      file = new File(tempPath);
    } else {
      // When no path is chosen, returning false leaves both the model and the database unchanged.
      return false;
    }
    final String content = IOUtil.read(
            EncodingSupport.getInstance().createReader(file)).toString();
    // A row index equal to the row count addresses the row being added, which is not stored yet,
    // so the text goes only into the data buffer and listeners are notified.
    if (nLine == table.getRowCount()) {
        data[column] = content;
        fireTableCellUpdated(nLine, column);
    } else {


        // For column 2 this yields UPDATE <table> SET <column 2 name>=XMLPARSE(DOCUMENT ?) WHERE
        // <key condition>, so the server parses the text as one whole XML document.
        StringBuilder query = new StringBuilder()
        .append("UPDATE ").append(table.getTableName())
        .append(" SET ")
        .append(table.getColumnName(column)).append("=XMLPARSE(DOCUMENT ?)")
        .append(" WHERE ")
        .append(table.getKeyCondition());

        PreparedStatement stmt = session.getJdbcConnection().prepareStatement(query.toString());
        try {
            // The content takes parameter 1, so the key parameters are bound starting at index 2.
            stmt.setObject(1, content, Types.OTHER);
            table.setKeyParameters(stmt, 2, nLine);
            stmt.executeUpdate();
        } finally {
            JdbcUtil.close(stmt);
        }
        // The model changes only after executeUpdate returns; a failing update throws before this
        // line and leaves the cell as it was, while the finally block still closes the statement.
        table.setValueAt(content, nLine, column);
    }

    return true;
  }


}
