package ro.dalvetec.db.nxd.oracle;

import ro.dalvetec.db.model.DataSourceContext;
import ro.dalvetec.db.xmldb.oracle.XmlTableModel;

/**
 * The {@link XmlTableModel} of a table given by its catalog, schema and name: {@link OracleSession} builds the
 * queries of a table's rows from it.
 */
public class XmlTableQueryModel extends XmlTableModel {

  public XmlTableQueryModel(DataSourceContext context, String catalog, String schema, String table) {
    // The fifth superclass argument is always null here. The model is described only by catalog,
    // schema and table.
    super(context, catalog, schema, table, null);
  }
}
