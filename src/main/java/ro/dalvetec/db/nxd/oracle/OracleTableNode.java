/*
 * Table node whose query nodes are OracleXmlQueryBuilder instances, so every query built for an
 * Oracle table goes through that XML-aware builder.
 */
package ro.dalvetec.db.nxd.oracle;

import ro.dalvetec.db.tree.QueryNode;
import ro.dalvetec.db.tree.Session;
import ro.dalvetec.db.tree.TableNode;

public class OracleTableNode extends TableNode {
	
	public OracleTableNode(Session session, String databaseName, String tableName) {
		super(session, databaseName, tableName);
	}
	
	protected QueryNode createQueryNode(Session session, String catalog, String    schema,
										     String table, String alias) {
		// All five arguments are passed through unchanged.
		return new OracleXmlQueryBuilder(session, catalog, schema, table, alias);
	}
	
}
