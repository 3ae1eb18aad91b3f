package ro.dalvetec.db.nxd.oracle;

import java.util.List;

import ro.dalvetec.db.c.p;
import ro.dalvetec.db.model.DataSourceContext;
import ro.dalvetec.db.xmldb.oracle.XmlTableModel;

/**
 * {@link XmlTableModel} under the names the obfuscated sessions use: <code>xe()</code> is the query without
 * ROWID.
 */
public class e extends XmlTableModel implements p {

  public e(DataSourceContext context, String catalog, String schema, String table) {
    super(context, catalog, schema, table, null);
  }

  public String xe() {
    return buildQueryWithoutRowId();
  }

  public String ue(boolean isForTextEditor, boolean excludeRowId) {
    return buildSelectQuery(isForTextEditor, excludeRowId);
  }

  public String oe() {
    return getCatalogName();
  }

  public String ne() {
    return getSchemaName();
  }

  public String se() {
    return getTableName();
  }

  public List pe() {
    return getXmlColumnIndexes();
  }
}
