/*
 * Builds select queries for Oracle tables that put ROWID first and, for XML or XMLTYPE columns,
 * select x.<column>.getClobVal() under the table alias x, recording those column positions. Two
 * flags shape the query and are switched off only for the length of one call:
 * buildQueryWithoutRowId turns ROWID off, and the table and browse queries turn off both ROWID and
 * the XML rewrite.
 */
package ro.dalvetec.db.xmldb.oracle;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.basic.util.NumberParserUtil;
import ro.dalvetec.db.PathUtils;
import ro.dalvetec.db.model.ColumnInfo;
import ro.dalvetec.db.model.DataSourceContext;
import ro.dalvetec.db.model.TableModel;

/**
 * Table model for Oracle tables that selects the XMLType columns as CLOB values.
 */
public class XmlTableModel extends TableModel {

  /**
   * Filled by buildColumnExpression while the superclass builds the query, and cleared before each
   * build so indexes from an earlier query do not pile up.
   */
  private List<Integer> xmlColumnIndexes = new ArrayList<Integer>(1);
	private boolean includeRowId = true;
  private boolean xmlRewriteEnabled = true;

	public XmlTableModel(DataSourceContext sessionInfo, String catalog, String schema, String table, String alias) {
		super(sessionInfo, catalog, schema, table, alias);
	}
	
	@Override
	public String buildSelectQuery(boolean isForTextEditor, boolean excludeRowId) {
		if (excludeRowId) {
			return buildQueryWithoutRowId();
		} else {
			xmlColumnIndexes.clear();
			String base = super.buildSelectQuery(isForTextEditor, false);
			// The alias x is added only when some column used the x. prefix, so those prefixed
			// expressions can resolve.
			if (xmlRewriteEnabled && xmlColumnIndexes.size() > 0) {
        base += " x";
			}
			return base;
		}
	}

	public String buildQueryWithoutRowId() {
		// Set back to true afterwards so later queries include ROWID again.
		includeRowId = false;
		String query = buildSelectQuery(false, false);
		includeRowId = true;
		return query;
	}
	
	@Override
  protected String getColumnList() {
	  String base = super.getColumnList();
	  if (includeRowId) {
	  	return "ROWID," + base;
	  } else {
	    return base;
	  }
	}
	
  protected String buildColumnExpression(ColumnInfo columnInfo, int index, DatabaseMetaData dbMeta) throws SQLException {
		String aliasPrefix = "";
	  String typeSuffix = "";
	  // For example, an XMLTYPE column at index 2 becomes x. plus its quoted name plus
	  // .getClobVal(), and 2 is recorded in xmlColumnIndexes.
	  if (xmlRewriteEnabled && ("XML".equals(columnInfo.getTypeName()) || "XMLTYPE".equals(columnInfo.getTypeName()))) {
	  	aliasPrefix = "x.";
			typeSuffix = ".getClobVal()";
			xmlColumnIndexes.add(NumberParserUtil.valueOfInteger(index));
	  }
		return aliasPrefix + PathUtils.quoteName(columnInfo.getColumnName(), dbMeta) + typeSuffix;
	}
	
	@Override
  public List<Integer> getXmlColumnIndexes() {
	  return xmlColumnIndexes;
	}
	
	@Override
  public String getTableQuery() {
	  try{
	    // The table query gets no ROWID and plain XML columns; the finally block restores both
	    // flags even when the superclass throws.
	    includeRowId = false;
	    xmlRewriteEnabled = false;
	    return super.getTableQuery();
	  }finally{
	    includeRowId = true;
	    xmlRewriteEnabled = true;
	  }
	}

	@Override
  public String getBrowseQuery() {
    try{
      includeRowId = false;
      xmlRewriteEnabled = false;
      return super.getBrowseQuery();
    }finally{
      includeRowId = true;
      xmlRewriteEnabled = true;
    }
  }
}
