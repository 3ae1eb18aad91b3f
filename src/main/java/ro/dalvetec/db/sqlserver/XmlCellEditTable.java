/*
 * Table model for SQL Server tables whose XML cells are edited by loading a whole file. updateCell
 * asks the user for an XML file and writes its text either into the pending new row or directly
 * into the database row. The session is kept typed as SQLServerSession so the model can reach its
 * dialogs and its JDBC connection.
 */
package ro.dalvetec.db.sqlserver;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ro.dalvetec.db.DBConnectorException;
import ro.dalvetec.db.DBTableModel;
import ro.dalvetec.db.DbUtil;
import ro.dalvetec.db.TableDefinition;
import ro.dalvetec.db.core.MessagePresenter;
import ro.dalvetec.db.nxd.XmlDatabaseSession;

/**
 * SQL Server XML data type table model.
 *
 */
public class XmlCellEditTable extends DBTableModel {

  /**
	 * Database session for SQL Server. 
	 */
	private SQLServerSession session; 
  /**
	 * @param tableName
	 * @param session
	 * @param tableSchemaName
	 * @param tableObject
	 * @param messagePresenter
	 * @param keyColumns
	 */
  public XmlCellEditTable(
      String tableName, 
      XmlDatabaseSession session,
      String tableSchemaName, 
      TableDefinition tableObject,
      MessagePresenter messagePresenter, 
      String[] keyColumns) throws SQLException, DBConnectorException {
    super(tableName, session, tableSchemaName, tableObject, messagePresenter, keyColumns);
    // Throws ClassCastException when any other kind of session is passed.
    this.session = (SQLServerSession)session;
  }

  @Override
  public boolean updateCell(int rowIndex, int columnIndex) throws SQLException, IOException {
    String filePath = session.getDialogsProvider().chooseFile("xml", resources.getString("XML_Document"));
    if(filePath == null) {
      return false;
    }
    String content = DbUtil.readFileContent(filePath);
    // A row index equal to the row count means the pending new row. In that case the text is only
    // stored in newRowValues, and nothing is sent to the database.
    if(rowIndex == tableData.getRowCount()){
      newRowValues[columnIndex] = content;
      fireTableCellUpdated(rowIndex, columnIndex);
    } else {
      String script = "UPDATE " + tableData.getTableName()
          + " SET " 
          + tableData.getColumnName(columnIndex) + "=?"
          + " WHERE " + tableData.getRowCondition();
      
      Connection con = session.getJdbcConnection();
      try (PreparedStatement pstm = con.prepareStatement(script)){
        pstm.setString(1, content);
        tableData.setRowKeyParameters(pstm, 2, rowIndex);
        pstm.executeUpdate();
      }
      // Runs only after executeUpdate returns. If the update fails, the exception is thrown before
      // the cached cell value changes.
      tableData.setValueAt(content,rowIndex, columnIndex);
    }
    return true;
  }
}
