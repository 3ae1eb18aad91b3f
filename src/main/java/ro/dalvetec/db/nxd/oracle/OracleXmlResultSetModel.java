package ro.dalvetec.db.nxd.oracle;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import oracle.jdbc.OraclePreparedStatement;

import org.apache.log4j.Logger;

import ro.dalvetec.db.DbUtil;
import ro.dalvetec.db.JdbcUtil;
import ro.dalvetec.db.ResultSetDataModel;
import ro.dalvetec.db.TableDescriptor;
import ro.dalvetec.db.common.ModelContext;
import ro.dalvetec.db.tree.JdbcSession;
import ro.dalvetec.io.ReaderUtil;

/**
 * This clas will do some extra work in order to cache the XML
 * Clob object and turn it into a string. This is done when
 * for a XML_COLUMN the getClobVal() is selected as column data.
 */
public class OracleXmlResultSetModel 
	extends ResultSetDataModel
{
	private static Logger logger = Logger.getLogger(OracleXmlResultSetModel.class.getName()); 
	/**
	 * The indexes of the columns pointing to XMLType objects
	 */
	private List xmlColumns;

	/**
	 * If a ROWID construct is present in a SELECT statement we should pass
	 * it to the RecordKey column provider.
	 */
	private boolean rowidPresent = false;

	/**
	 * The result set column where the ROWID column is stored. This
	 * is expressed in absolute terms not taking in consideration the
	 * ROWID expressions so we must decrement the columns count by one
	 * on every table access.
	 */
	private int rowidOffset = 0;		

	/**
	 * When a ROWID is detected in the partial result set we backup the value
	 * of the updateKey variable as it is supposed to be the actual table
	 * recordKey.
	 */
	private String savedUpdateKey = null;

	public OracleXmlResultSetModel(ResultSet       rows,
				   	   JdbcSession session,
									ModelContext context,
				   	   TableDescriptor table,
									String       query,
								    int limit,
							        List xmlColumnIndexes) 
	    throws SQLException
	{
		super(rows, session, context, table, query, limit);
		xmlColumns = xmlColumnIndexes;
		// Search for ROWID constructs. If a ROWID construct is detected
		// use the updateKey feature. 
		rowidPresent = query.toUpperCase().indexOf("ROWID,") != -1;
		// Detection is a plain substring match on the upper-cased query. With ROWID present, model
		// column 2 reads result-set column 3. Column 0 is never shifted in getValueAt,
		// getColumnName, getColumnClass or setCellRaw.
		rowidOffset = (rowidPresent ? 1 : 0);
		// Save the original key, used when computing the column types
		savedUpdateKey  = updateKey;
		// updateKey is captured before detectUpdateKey replaces it with "ROWID"; getColumnTypeCode
		// swaps the captured key back in.
		detectUpdateKey(table, query);
	}

	/**
	 * Update the key column from the ROWID 
	 * construction detection. Behaves exactly and serves the same
	 * purpose but it also checks the presence of the ROWID
	 * construct in the table.
	 */
	protected void detectUpdateKey(TableDescriptor table, String query)
	    throws SQLException
	{
		updateKeyError = null;
		// Search the ROWID construct to get the record key
		if (rowidPresent) {
			try {
				updateKey = "ROWID";
				// ROWID is the first selected expression, so it is JDBC column 1.
				updateKeyColumn = 1;
				if (table != null) {
					tableName = DbUtil.qualifyTableName(
							table.getCatalog(), 
							table.getSchema(), 
							table.getTableName(),  
							metaData);
				} 
				else {
					tableName = 
					DbUtil.qualifyTableName(
						resultSetMetaData.getCatalogName(updateKeyColumn),
						resultSetMetaData.getSchemaName(updateKeyColumn),
						resultSetMetaData.getTableName(updateKeyColumn), 
						metaData);
				}
			}
			catch(Exception e)
			{
				// A failure is only recorded and logged; construction still succeeds.
				updateKeyError = e.getMessage();
				logger.error("Unable to detect the update key due to: " + updateKeyError);
			}
		}
		else {
			super.detectUpdateKey(table, query);		
		}
	}	

	public Object getValueAt(int row, int column) {
		if (xmlColumns != null 
			&& xmlColumns.contains(new Integer(column)))
		{
			try {
				Object obj = null;
				// The cache key uses the shifted column: row 3, column 2 with ROWID present gives
				// "3,3".
				String coord = row + "," + (column + rowidOffset);
				
				obj = modifiedValues.get(coord);
				if (obj == null) {
					obj = valueCache.get(coord);
					// A cached null is told apart from a missing entry, so a null CLOB is not read
					// again.
					if (obj == null && valueCache.containsKey(coord)) {
						return null;
					}
				}
				if (obj == null) {
					// JDBC rows are 1-based, so model row 0 is result-set row 1.
					resultSet.absolute(row+1);
					Clob clob = (Clob) resultSet.getObject(column + rowidOffset);
					if (clob != null){
						obj = ReaderUtil.readAll(
							clob.getCharacterStream())
							.toString();
					}
					else {
						obj =  null;
					}
				}
				
				valueCache.put(coord, obj);
				return obj;
			}
			catch (Exception e){
				if (logger.isDebugEnabled()) {
					logger.debug(e,e);
				}
				if (e instanceof SQLException) {
					lastException = (SQLException)e;
				}
				// Errors come back as the localized "Error" text in the cell, and an SQLException
				// is kept in lastException.
				return messages.getString("Error");
			}
		}
		else {
			// For normal columns, we have to take ROWID offset in consideration
			if (column == 0) {
				return super.getValueAt(row, column);
			}
			return super.getValueAt(row, column + rowidOffset);
		}
	}

	/**
	 * For XMLTYPE columns we do the update manually because of the special
	 * treatement that needs to be applied on these.
	 */
	protected void updateXmlValue(int column, Object value, Object key)
	    throws SQLException
	{
		// XMLType values are written through the XMLType constructor, with the text bound as a
		// CLOB. The key is bound by setStatementValue.
		if (getColumnTypeCode(column) == XML_TYPE ) {
			String query =
				"UPDATE "+getUpdateTableName()+" SET "
			    + getUpdateColumnName( column ) 
			    + " = XMLType(?) WHERE " + getUpdateKeyExpression() + " = ?";
			// The new value needs to be a XMLType.
			OraclePreparedStatement pS = 
			(OraclePreparedStatement)
				connection.prepareStatement(query);
			try {
				if (value == null) {
					pS.setStringForClob(1, null);
				}
				else {
					pS.setStringForClob(1, String.valueOf(value));
				}
				setStatementValue(2, key, pS);
				pS.executeUpdate();
			}
			finally {
				JdbcUtil.closeStatement(pS);
			}
		}
		else {
			super.updateXmlValue(column, value, key);
		}
	}
	
	protected int toDbColumnIndex(int column)
	    throws SQLException
	{
		// Unlike getValueAt, this method shifts every column, including 0.
		return super.toDbColumnIndex(column + rowidOffset);
	}

	public String getColumnName(int columnIndex){
		String name;
		// The first column is not shifted by the ROWID offset
		if (columnIndex == 0) {
			name = super.getColumnName(columnIndex); 
		}
		else {
			name = super.getColumnName(columnIndex + rowidOffset); 			
		}
		if (xmlColumns != null 
			&& xmlColumns.contains(new Integer(columnIndex))) {
			// Keeps the text between the first and the last double quote, so x."DOC".getClobVal()
			// becomes DOC. The name must contain two double quotes, or substring throws.
			name = name.substring(name.indexOf("\"")+1, name.lastIndexOf("\"") ); 
		}
		return name;
	}

	public String getColumnDisplayName(int columnIndex){
		if (xmlColumns != null 
			&& xmlColumns.contains(new Integer(columnIndex))) {
			// For example "DOC [SYS.XMLTYPE]". Column 0 gets no type suffix.
			return getColumnName(columnIndex)
				+ " [SYS.XMLTYPE]";
		}
		else {
			String columnName = getColumnName(columnIndex);
			if (columnIndex == 0) {
				return columnName;
			}
			else {
				return columnName + " ["
					+getColumnTypeName(
							columnIndex + rowidOffset
							).toUpperCase() 
					+ "]";
			}
		}
	}
	
	public int getColumnTypeCode(int column)
	{
		// First check if this XMLTYPE type is correctly recognized by the driver.
		// NOTE: IMPORTANT the column type is the type of internally
		// recognized column in the JDBC interface. 
		if (columnTypes[column+ rowidOffset] == OTHER_TYPE
				&& xmlColumns != null 
			&& xmlColumns.contains(new Integer(column)) ) {
			columnTypes[column+rowidOffset] = XML_TYPE;
			 return columnTypes[column+rowidOffset];
		}
		// In any other cases the column type is what the driver says it is.
		if (column == 0) {
			return super.getColumnTypeCode(column);				
		}
		else {
			// The parent reads updateKey while working out the type, so the pre-ROWID key is
			// swapped in and then restored in finally.
			String savedKey = updateKey;
			updateKey = savedUpdateKey;
			try {
				return super.getColumnTypeCode( column + rowidOffset );
			}
			finally {
				updateKey = savedKey;
			}
		}
	}

	public int getColumnCount() {
		// The ROWID column is hidden from the count.
		return super.getColumnCount() - rowidOffset;
	}
	
	public Object getCellValue(int row, int column){
		if (this.rowidPresent) {
			try {
				// With ROWID present, the column is used as a JDBC index without shifting, and
				// values come back as strings. deleteRow relies on column 1 giving the ROWID.
				resultSet.absolute(row+1);
				return resultSet.getString(column);
			}
			catch (Exception e){
				if (logger.isDebugEnabled()) {
					logger.debug(e,e);
				}
				if (e instanceof SQLException) {
					lastException = (SQLException)e;
				}
				return messages.getString("Error");
			}
		}
		else {
			return super.getCellValue(row, column);
		}
	}
	
	/**
	 * We overwrite this in case the record key column is the ROWID column
	 */
	protected void setStatementValue(int index, Object value, PreparedStatement ps)
		throws SQLException
	{
		if (this.rowidPresent) {
			// With ROWID present, the key must be a String, or the cast throws ClassCastException.
			ps.setString(index, (String)value);
		}
		else {
			super.setStatementValue(index, value, ps);
		}
	}
	
	public Class getColumnClass(int columnIndex) {
		Class columnClass;
		if (columnIndex == 0 ) {
			columnClass = super.getColumnClass(columnIndex);
		}
		else {
			columnClass = super.getColumnClass(columnIndex + rowidOffset);
		}
		return columnClass;
	}
	
	/**
	 * For XML columns (for which we set the type in the getColumnTypeCode() 
	 * method) the insert statement uses the XMLType constructor. 
	 */
	public synchronized void insertRow(Object[] row) throws SQLException {
		// Columns 1 to count-1 are inserted and model column 0 is skipped. With count 3 and XML
		// column 2 this gives "insert into T (A, DOC) values (?, XMLType(?))". Parameter indexes
		// match these positions.
		if (xmlColumns != null  && xmlColumns.size() > 0){
			StringBuffer stm = new StringBuffer();
			stm.append("insert into ")
				.append(tableName)
				.append(" (");
			// Generate list of column names.
			for (int i = 1; i < getColumnCount() ; i++) 
			{
				if ( i > 1)  {
					stm.append(", ");
				}
				stm.append( getColumnName( i ) );
			}
			stm.append(") values (");
			for (int i = 1; i < getColumnCount() ; i++) 
			{
				if (getColumnTypeCode(i)==XML_TYPE){
					if (i ==1) {
						stm.append("XMLType(?)");
					}
					else {
						stm.append(", XMLType(?)");
					}
				}
				else {
					if (i ==1){
						stm.append("?");
					}
					else {
						stm.append(", ?");
					}
				}
			}
			stm.append(")");
			OraclePreparedStatement pS = 
			(OraclePreparedStatement)
				connection.prepareStatement(stm.toString());
				
			try {
				for (int i = 1; i < getColumnCount(); i++) 
				{
					if (getColumnTypeCode(i)==XML_TYPE)
					{
						pS.setStringForClob(i, row[i] == null ? null : String.valueOf(row[i]));
					}
					else {
						pS.setObject(
							i, 
							row[i],
							resultSetMetaData.getColumnType(i+rowidOffset));
					}
				}
				pS.executeUpdate();
			}
			finally {
				JdbcUtil.closeStatement(pS);
			}
		}
		else {
			super.insertRow(row);
		}
	}

	protected void setCellRaw(Object value, int row, int column) {
		if (column > 0) {
			super.setCellRaw( value, row, column + rowidOffset);
		}
		else {
			super.setCellRaw( value, row, column);		
		}
	}
	
	/**
	 * When a ROWID is present the row is deleted using it as key. 
	 */
	public synchronized void deleteRow(int row) throws SQLException {
		if (this.rowidPresent) {
			// The key is read from column 1, the ROWID, and the row is deleted by it.
			Object key = getCellValue(row, updateKeyColumn);
			StringBuffer stm = new StringBuffer("delete FROM ");
			stm.append(tableName);			
			stm.append(" WHERE ");
			stm.append(
				DbUtil.quoteIdentifier(updateKey,  metaData)
			)
			.append(" = ?");

			PreparedStatement pS = connection.prepareStatement(stm.toString());
			try {
				pS.setString(1, (String)key);
				pS.executeUpdate();
			}
			finally {
				JdbcUtil.closeStatement(pS);
			}
		}
		else {
			super.deleteRow(row);
		}
	}
}
