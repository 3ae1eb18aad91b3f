package ro.dalvetec.db.xmldb.oracle;

import ro.dalvetec.db.model.DataSourceContext;
import ro.dalvetec.db.model.TableModel;
import ro.dalvetec.db.model.TableModelFactory;

/**
 * Factory class to create table models 
 */
public class XmlTableModelFactory extends TableModelFactory {

	/**
	 * Constructor
	 * 
	 * @param sessionInfo Session information
	 * @param catalog catalog name
	 * @param schema schema name
	 */
	public XmlTableModelFactory(DataSourceContext sessionInfo, String catalog, String schema) {
		super(sessionInfo, catalog, schema);
	}

	/**
	 * Every table model this factory creates is an XmlTableModel, so its XMLType columns are
	 * selected as CLOB values.
	 */
	protected TableModel createTableModel(DataSourceContext sessionInfo, String catalog, String schema, String table, String alias) {
		return new XmlTableModel(sessionInfo, catalog, schema, table, alias);
	}
}
