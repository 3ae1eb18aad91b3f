package ro.dalvetec.db.nxd.oracle;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.DbUtil;
import ro.dalvetec.db.tree.ColumnNode;
import ro.dalvetec.db.tree.QueryNode;
import ro.dalvetec.db.tree.Session;

/**
 * Query node that reads XMLType columns as x."column".getClobVal() and prepends ROWID whenever at
 * least one such column is selected.
 */
public class OracleXmlQueryBuilder extends QueryNode { 
	/**
	 * The indexes of the XMLType columns in the selection.
	 */
	private List xmlColumns = new ArrayList(1);
	
	/**
	 * Flag to force the retrieval of a ROWID construct. This is true
	 * by default. This is used only with fields with XMLTYPE type
	 * which force the usage of another query.
	 */
	private boolean rowidEnabled = true;
	
	private boolean xmlWrapping = true;
	
	public OracleXmlQueryBuilder(Session session, String catalog,
			String schema, String table, String alias) {
		super(session, catalog, schema, table, alias);
	}

	/**
	 * Build the query exactly like the parent but the resulting query
	 * is use with XML columns and requires a different bit
	 * of processing on the result. We need to retrieve the
	 * ROWID column to complete the XML results.
	 */
	public String getQuery(boolean formatted, boolean excludeRowId){
		if (excludeRowId){
			return getQueryWithoutRowId();
		}
		
		// getColumnExpression refills this list while the parent builds the query, so clearing it
		// first stops indexes from earlier builds from piling up.
		xmlColumns.clear();
		String retVal = super.getQuery(formatted, false);
		
		if (xmlWrapping && xmlColumns.size() > 0){
			// Alias the table so the XML columns can be referenced as x.column
			retVal = retVal + " x";
		}
		
		return retVal;
	}

	/**
	 * Builds the query without the ROWID column.
	 * @return	The query without the ROWID column.
	 */
	public String getQueryWithoutRowId(){
		// The result is the normal query built without the leading ROWID column; the flag is
		// switched back on afterwards.
		rowidEnabled = false;
		String query = getQuery(false, false);
		rowidEnabled = true;
		return query;
	}

	/**
	 *  The selection columns list. 
	 */
	protected String getSelectColumns(){
		String cols = super.getSelectColumns();
		// The ROWID prefix depends on xmlColumns already holding entries. OracleXmlResultSetModel
		// looks for the text "ROWID," to shift its columns by one.
		return rowidEnabled && (xmlColumns.size() > 0) ? "ROWID," + cols : cols; 
	}

	/**
	 * Build the selection expression of a column, wrapping XML columns
	 * with a x."column".getClobVal() construct.
	 * @return  the column expression.
	 */
	protected String getColumnExpression(ColumnNode column, int index, DatabaseMetaData metaData)
		throws SQLException
	{
		String prefix = "";
		String postfix = "";	
		
		if (xmlWrapping && ("XML".equals(column.getTypeName()) || "XMLTYPE".equals(column.getTypeName()))){
			prefix = "x.";
			postfix = ".getClobVal()";
			xmlColumns.add(new Integer(index));
		}
		return prefix + DbUtil.quoteIdentifier(column.getColumnName(), metaData)
			+ (postfix);
	}
	
	/**
	 * Return the list with the columns containing XML information.
	 * @return  an empty list if the SELECT statement does not contain any column
	 *          with XMLTYPE data.
	 */
	public List getXmlColumns(){
		// The live list is returned; every getQuery call clears and refills it.
		return xmlColumns;
	}

	/**
	 * Return a query with no XMLType data conversions and no ROWID or
	 * other manipulations. This is used mainly for UPDATE statements
	 * where the XMLTYPE columns get a different treatment.
	 */
	public String getPlainQuery(){
		try {
			// Both flags are restored in finally, so a failed build still leaves later queries
			// wrapped as usual.
			rowidEnabled = false;
			xmlWrapping = false;
			return super.getPlainQuery();
		}
		finally {
			rowidEnabled = true;
			xmlWrapping = true;
		}
	}
	
	/**
	 * Return the plain where statement. Used in row counting queries.
	 */
	public String getSimpleQuery() {
		try {
			rowidEnabled = false;
			xmlWrapping = false;
			return super.getSimpleQuery();	
		}
		finally {
			rowidEnabled = true;
			xmlWrapping = true;
		}
	}

}
