/*
 * Tree node for an Oracle database: each table child it creates is an OracleTableNode, and
 * whenever the full child list is requested rather than tables only, an XML schemas repository
 * node is placed ahead of the tables.
 */
package ro.dalvetec.db.nxd.oracle;

import java.util.List;

import ro.dalvetec.db.common.DatabaseException;
import ro.dalvetec.db.tree.DatabaseNode;
import ro.dalvetec.db.tree.JdbcSession;
import ro.dalvetec.db.tree.NodeException;
import ro.dalvetec.db.tree.Session;
import ro.dalvetec.db.tree.TableNode;

/**
 * Database node for Oracle databases.
 */

public class OracleDatabaseNode extends DatabaseNode {
	public OracleDatabaseNode(JdbcSession session, String name) {
		super(session, name);
	}

	/**
	 * Creates an Oracle XML table node.
	 */
	protected TableNode createChildNode(Session    session,
										   String tableName) 
	{
		// Builds the child with this node's own session from getSession() rather than the session
		// argument, and with this node's database name.
		OracleTableNode node = new OracleTableNode(getSession(), 
										      getDatabaseName(), tableName);
		node.setParent(this);
		return node;
	}
	
	public List getInternalList(boolean tablesOnly) 
		throws NodeException, DatabaseException 
	{
		List internalList = super.getInternalList(tablesOnly);
		if (!tablesOnly) {
			OracleXmlSchemasNode schemasNode = new OracleXmlSchemasNode(getSession());
			schemasNode.setParent(this);
			// Index 0 puts the repository before every table the parent listed, so the list
			// returned by the parent must accept insertion.
			internalList.add(0, schemasNode);
		}
		return internalList;
	}
}
