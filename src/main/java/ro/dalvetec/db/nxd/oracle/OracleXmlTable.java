package ro.dalvetec.db.nxd.oracle;

import java.io.IOException;
import java.sql.SQLException;

import javax.swing.event.TableModelEvent;

import org.apache.log4j.Logger;

import ro.dalvetec.db.DataModel;
import ro.dalvetec.db.DataModelException;
import ro.dalvetec.db.DatabaseTableModel;
import ro.dalvetec.db.QueryResult;
import ro.dalvetec.db.TableDescriptor;
import ro.dalvetec.db.common.ModelContext;
import ro.dalvetec.db.nxd.XmlDbSession;
import ro.dalvetec.db.xmldb.oracle.OracleSession;
import ro.dalvetec.io.ReaderUtil;
import ro.dalvetec.xml.encoding.EncodingReaderFactory;

/**
 * Data model for Oracle XML tables.
 */

public class OracleXmlTable extends DatabaseTableModel {
	private OracleSession session;
	private static Logger logger = Logger.getLogger(OracleXmlTable.class.getName());
	
	public OracleXmlTable(
		String			    name,
		XmlDbSession	    xmlSession,
		String			     query,
		TableDescriptor	    table,
		ModelContext     context,
		String[]			   columnNames,
		java.util.List			xmlColumnIndexes)
		throws SQLException, DataModelException
	{
		super(name, xmlSession, query, table, context, columnNames, xmlColumnIndexes);
		// The session passed in must be an OracleSession; this cast runs only after the superclass
		// constructor has finished.
		session = (OracleSession)xmlSession;
	}
		
	public boolean canEditCell(int row, int column)
		throws SQLException
	{
		// Cells are never edited in place; XML values reach the model through importXmlFile.
		return false;
	}
	
	public boolean isUpdatable() {
		return false;
	}
	
	/**
	 * Import XML data into a field.
	 */
	public boolean importXmlFile(int row, int column)
		throws SQLException, IOException
	{
		String path = session.getDialogsProvider().chooseFile("xml", messages.getString("XML_Document"));
		if (path == null) {
			return false;
		}
		
		String value = ReaderUtil.readAll(
			EncodingReaderFactory.createFileReader(
				new java.io.File(path) ))
			.toString();
			
		// A row index equal to the row count is the pending new row, whose values stay in
		// newRowValues until it is inserted; existing rows are written through the data model.
		if (row == dataModel.getRowCount()) {
			newRowValues[column] = value;
			fireTableCellUpdated(row, column);
		} 
		else {
			dataModel.setValueAt(value, row, column);
		}
		return true;
	}
	
	/**
	 * Get XMLTYPE cells requires special processing. 
	 */
	public void fireTableChanged(TableModelEvent e) {
		super.fireTableChanged(e);
		// Only changes to a listed XML column trigger a refresh. An event covering all columns
		// carries column -1, which never matches, so it does not refresh.
		if (!(xmlColumns == null 
		|| !xmlColumns.contains(new Integer(e.getColumn()))
		// While a new row is pending, changes of the last row do not trigger the refresh
		|| hasNewRow() && (e.getFirstRow() >= getRowCount() -1))) 
		{
			try {
				refresh();
			}
			catch (SQLException ex) {
				logger.error(ex, ex);
			}
			catch (DataModelException ex) {
				logger.error(ex, ex);
			}
		}
	}

	protected DataModel createRowSetModel(QueryResult          result,
										  int limit) throws SQLException {
		// The XML column indexes collected by the query builder tell the model which result
		// columns hold CLOB text.
		return new OracleXmlResultSetModel(result.getResultSet(), result.getSession(), modelContext, 
										   tableDescriptor, query, limit, xmlColumns);
	}
	
	/**
	 * Get the list of references database catalog columns
	 */
	public String getColumnList() {
		// Remove ROWID, even if it is the first record it's not a
		// table column.
		return super.getColumnList()
			.replaceAll("ROWID,", "")
			.replaceAll("rowid,", "");
	}
	
}
