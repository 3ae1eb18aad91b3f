package ro.dalvetec.db.xmldb.oracle;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.swing.event.TableModelEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.basic.util.NumberParserUtil;
import ro.dalvetec.db.ModelException;
import ro.dalvetec.db.QueryResult;
import ro.dalvetec.db.RowModel;
import ro.dalvetec.db.SqlTableModel;
import ro.dalvetec.db.TableIdentifier;
import ro.dalvetec.db.core.ModelContext;
import ro.dalvetec.db.nxd.XmlSession;
import ro.dalvetec.xml.encoding.EncodingReaderFactory;

/**
 * Model for table. This model is an Oracle managed model
 * that creates {@link OracleXmlRowModel} row models.
 */
public class OracleTableModel extends SqlTableModel {


  /**
   * The Oracle session.
   */
  private OracleSession session;
  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(
      OracleTableModel.class.getName());

  /**
   * Constructs a model.
   *
   * @param query The table or query name.
   * @param session The session.
   * @param label The table model label.
   * @param tableIdentifier The table identifier.
   * @param context  The model context.
   * @param types Types.
   * @param xmlIndexes List of XML indexes.
   * @throws SQLException Exception
   * @throws ModelException Exception
   */
  public OracleTableModel(
      String query,
      XmlSession session,
      String label,
      TableIdentifier tableIdentifier,
      ModelContext context,
      String[] types,
      List xmlIndexes) throws SQLException, ModelException {

    super(query, session, label, tableIdentifier, context, types, xmlIndexes);
    this.session = (OracleSession)session;
  }

  /**
   * Always <code>false</code> for this model.
   */
  public boolean canEditCell(int row, int col) throws SQLException {
    return false;
  }

  /**
   * Always <code>false</code> for this model.
   */
  public boolean isRowInsertable() {
    return false;
  }

  /**
   * Loads an XML file chosen by the user into the given cell.
   */
  public boolean importXmlFile(int rowIndex, int columnIndex)
      throws SQLException, IOException {
    String filePath = session.getDialogsProvider().chooseFile("xml",
        messages.getString("XML_Document"));
    if (filePath == null) {
      return false;
    }
    String value = IOUtil.read(EncodingReaderFactory.getInstance().createReader(new File(filePath)))
        .toString();
    // An index equal to the row count points at the pending insert row, which lives in
    // insertRowValues and not in the row model.
    if (rowIndex == rowModel.getRowCount()) {
      insertRowValues[columnIndex] = value;
      fireTableCellUpdated(rowIndex, columnIndex);
    }
    else {
      rowModel.setValueAt(value, rowIndex, columnIndex);
    }

    return true;
  }

  @Override
  public void fireTableChanged(TableModelEvent e){
    super.fireTableChanged(e);
    // After a change to an XMLType column the rows are reloaded, unless the model is fully loaded
    // and the change is on the last row or later. A failed reload is logged.
    if(xmlColumnIndexes!=null && xmlColumnIndexes.contains(NumberParserUtil.valueOfInteger(e.getColumn()))){
      if(!isFullyLoaded() || (e.getFirstRow() < getRowCount() -1)){
        try {
          reloadRows();
        } catch (SQLException ex) {
          logger.error(ex, ex);
        } catch (ModelException ex) {
          logger.error(ex, ex);
        }
      }
    }
  }

  /**
   * Creates the Oracle row model for the given query result.
   */
  protected RowModel createRowModel(QueryResult queryResult, int fetchMode) throws SQLException {
    return new OracleXmlRowModel(
        queryResult.getResultSet(),
        queryResult.getConnectionHolder(),
        context,
        tableIdentifier,
        query,
        fetchMode,
        xmlColumnIndexes);
  }

  /**
   * @see SqlTableModel#getColumnList()
   */
  @Override
  public String getColumnList() {
    // The rowid column is removed from the list of column names in both letter cases, so callers
    // see only the real table columns.
    return super.getColumnList().replaceAll("ROWID,", "").replaceAll("rowid,", "");
  }
}
