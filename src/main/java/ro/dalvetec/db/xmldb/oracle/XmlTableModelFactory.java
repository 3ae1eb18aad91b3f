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
	 * @param dbURL database url
	 * @param dbName database name
	 */
	public XmlTableModelFactory(DataSourceContext sessionInfo, String dbURL, String dbName) {
		super(sessionInfo, dbURL, dbName);
	}

	/**
	 * Every table model this factory creates is an XmlTableModel, so its XMLType columns are
	 * selected as CLOB values.
	 */
	protected TableModel createTableModel(DataSourceContext sessionInfo, String dbURL, String dbName, String tableName, String whereClause) {
		return new XmlTableModel(sessionInfo, dbURL, dbName, tableName, whereClause);
	}
}
