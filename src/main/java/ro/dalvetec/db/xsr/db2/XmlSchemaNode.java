/*
 * Represents one registered XML schema in the database tree. Expanding it asks the DB2 session for
 * the schema's documents and makes a child node for each, and its unregister action drops the
 * schema after the user confirms. The drop is done by a static helper that builds a DROP XSROBJECT
 * statement. The repository node also calls this helper to replace or roll back a registration.
 */
package ro.dalvetec.db.xsr.db2;

import com.ibm.db2.jcc.DB2Connection;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.db.model.DatabaseNode;
import ro.dalvetec.db.model.DatabaseSession;
import ro.dalvetec.db.model.JdbcSession;
import ro.dalvetec.db.DbUtil;
import ro.dalvetec.db.StatementCloser;
import ro.dalvetec.db.actions.DbAction;
import ro.dalvetec.db.actions.DbUnregisterAction;
import ro.dalvetec.db.core.DbCoreException;
import ro.dalvetec.db.core.DbMessage;
import ro.dalvetec.db.nxd.XmlSchemaComponentInfo;
import ro.dalvetec.db.nxd.XmlSchemaInfo;
import ro.dalvetec.db.nxd.db2.DB2Session;

public class XmlSchemaNode extends DatabaseNode {

	private XmlSchemaInfo m_schema;

	public XmlSchemaNode(DatabaseSession ds, XmlSchemaInfo schema) {
		super(ds);
		m_schema = schema;
	}

	/**
	 * Components are looked up by the schema's object id. Each child gets this node as parent and
	 * shares this schema's info, so its view path uses the same names. A SQLException is rethrown
	 * as a DatabaseException tied to this node.
	 */
	public List getInternalList(boolean markedAction) throws DatabaseException, DbCoreException {
		DB2Session session = getSession();
		List xmlSchemasNodes = new ArrayList();
		try {
			List<XmlSchemaComponentInfo> xmlSchemasList = (List<XmlSchemaComponentInfo>) session.getXmlSchemaComponents(m_schema.getObjectId());
			for (XmlSchemaComponentInfo xmlSchemasInfo : xmlSchemasList) {
				XmlSchemaComponentNode xmlSchemasComponentNode = new XmlSchemaComponentNode(getSession(), m_schema, xmlSchemasInfo);
				xmlSchemasComponentNode.setParent(this);
				xmlSchemasNodes.add(xmlSchemasComponentNode);
			}

		} catch (SQLException ex) {
			throw new DatabaseException(ex, this);
		}
		return xmlSchemasNodes;
	}

	 public String getIconID() {
		return "xmlSchema";
	 }

	/**
	 * Runs the statement only when the connection is a DB2Connection and otherwise returns without
	 * doing anything. Both names are quoted using the connection's metadata, and the statement is
	 * closed whether or not the update succeeds.
	 */
	public static void dropXsrObject(Connection conn, String schemaName, String objectName) throws SQLException {
		if (conn instanceof DB2Connection ) {
			Statement stm = conn.createStatement();
			try{
				StringBuilder sql = new StringBuilder("DROP XSROBJECT ");
				sql.append(DbUtil.quoteName(schemaName, conn.getMetaData()));
				// The object name is quoted as given: the catalog's name, or the upper-case form
				// that a registration gives an ordinary name.
				sql.append(".").append(DbUtil.quoteName(objectName, conn.getMetaData()));
				stm.executeUpdate(sql.toString());
			} finally {
				StatementCloser.close(stm);
			}
		}
	}

	 public String getName(){
		return m_schema.getName();
	 }

	 @Override
	 public DbAction getAction(Class actionClass) {
		if(DbUnregisterAction.class.equals(actionClass) )
		    return new UnregisterAction();
		else
		    return super.getAction(actionClass);
	 }

	 private class UnregisterAction implements DbUnregisterAction{
			/**
			 * Fixed position 6 among the node's actions, the same value the repository's register
			 * action uses.
			 */
			public int getOrder() {
				return 6;
			}

			public String getDisplayName() {
				return resources.getString("Unregister");
			}

			public String getCommandName() {
				return "Unregister";
			}

			public String getIconId() {
				return null;
			}

			/**
			 * Returns true only when the user confirms and the drop succeeds. A refusal gives
			 * false, and so does a SQLException, which is shown to the user first. The name passed
			 * is this node's getName, which is the schema's own name.
			 */
			public boolean execute() {
				int ret = getSession().getDialogsProvider().showConfirm(
						resources.getString("Are_you_sure_you_want_to_delete")
					);
				if(ret == JOptionPane.YES_OPTION){
					JdbcSession session = getSession();
			    	Connection conn = session.getJdbcConnection();
			    	try {
						dropXsrObject(conn, m_schema.getSchemaName(), XmlSchemaNode.this.getName());
					} catch (SQLException ex) {
						presentMessage(new DbMessage(ex,getDisplayName()));
						return false;
					}
				} else{
					return false;
				}
				return true;
			}
		}
}
