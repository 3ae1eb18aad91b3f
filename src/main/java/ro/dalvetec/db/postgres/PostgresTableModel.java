package ro.dalvetec.db.postgres;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.db.DBConnectionException;
import ro.dalvetec.db.DBTableModel;
import ro.dalvetec.db.QueryResult;
import ro.dalvetec.db.RecordSet;
import ro.dalvetec.db.ResultSetMode;
import ro.dalvetec.db.core.DBMessagePresenter;
import ro.dalvetec.db.session.DBSession;
import ro.dalvetec.xml.encoding.EncodingSupport;

/**
 * {@link DBTableModel} implementation for PostgreSQL XML databases.
 */
public class PostgresTableModel extends DBTableModel {
  /**
   * The wrapped session.
   */
  private PostgresSession session = null;


  /**
   * Instantiate a new table model.
   *
   * @param table The table or view.
   * @param session Database instance.
   * @param schemaName The schema of the database (can be <code>null</code>).
   * @param mode The mode for the current result set.
   * @param presenter Presenter for simplified error/warning messages.
   * @param requestedTypeNames the types of the columns requested by the user for this model in the resultSet.
   * @param dataTypes Column data types.
   * @throws SQLException Data access error.
   * @throws DBConnectionException If it fails to get a JDBC connection.
   */
  protected PostgresTableModel(
      final String table,
      DBSession session,
      final String schemaName,
      final ResultSetMode mode,
      final DBMessagePresenter presenter,
      final String[] requestedTypeNames,
      final List<Integer> dataTypes) throws SQLException, DBConnectionException {
    super(table, session, schemaName, mode, presenter, requestedTypeNames, dataTypes);

    // The cast requires the session to be a PostgresSession and throws ClassCastException
    // otherwise.
    this.session = (PostgresSession) session;
  }


  /**
   * Creates a new {@link RecordSet} starting at the given <code>startRow</code>.
   *
   * @param queryResult    The query result holding the JDBC result set and the session.
   * @param startRow       The start row.
   *
   * @return The record set.
   *
   * @throws SQLException Database error.
   */
  protected RecordSet createRecordSet(final QueryResult queryResult, final int startRow)
      throws SQLException {
    return new PostgresRecordSet(queryResult.getResultSet(),
        queryResult.getSession(), this.presenter, this.mode, this.catalogName, startRow, this.dataTypes);
  }


  /**
   *  Set value at row, column from a selected XML file. 
   * 
   * @param row 0 based
   * @param column 0 based
   * @return <code>true</code> if the value was set and the model is updated.
   */
  public boolean setValueFromXmlFile(final int row, final int column) throws SQLException,IOException {
    // A null path means no file was chosen, and nothing is changed.
    String xmlPath = this.session.getDialogsProvider().chooseFilePath("xml", messages.getString("XML_Document"));

    if (xmlPath == null) {
      return false;
    }

    // The reader comes from EncodingSupport, so the file's declared or detected encoding is used,
    // not the platform default.
    String xmlContent = IOUtil.read(EncodingSupport.getInstance().createReader(new File(xmlPath))).toString();

    // A row index equal to the row count refers to the pending new row. Its value is only kept in
    // memory until that row is inserted.
    if (row == this.recordSet.getRowCount()) {
      // The row being inserted is not in the database yet.
      this.newRowValues[column] = xmlContent;
      this.fireTableCellUpdated(row, column);
    } else {
      // The XML text is bound at parameter 1, and the row key parameters follow from index 2.
      String query = "UPDATE "+this.recordSet.getTableName()+" SET "+this.recordSet.getSqlColumnName(column)+"="+"XMLPARSE(DOCUMENT ?)"+" WHERE "+this.recordSet.getRowCondition();

      try (PreparedStatement statement = this.session.getJdbcConnection().prepareStatement(query)) {
        statement.setObject(1, xmlContent, java.sql.Types.OTHER);
        this.recordSet.setRowKeyParameters(statement, 2, row);
        statement.executeUpdate();
      }

      // The cached cell is updated only after executeUpdate returns. If the update throws, the
      // model keeps its old value.
      this.recordSet.setValueAt(xmlContent, row, column);
    }

    return true;
  }
}
