/*
 * Leaf node for one entry in the XML schemas repository, labelled with its schema URL and a Local
 * or Global tag. A double-click resolves to the same view action as View. The view action turns
 * the local flag and the encoded schema URL into a session URL and hands it to a viewer, which
 * must be set through setViewer before execute runs. The delete action asks for confirmation, then
 * calls DBMS_XMLSchema.deleteSchema on the session's JDBC connection and reports SQL errors as
 * node messages instead of throwing them.
 */
package ro.dalvetec.db.nxd.oracle;

import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import ro.dalvetec.db.JdbcUtil;
import ro.dalvetec.db.actions.DeleteAction;
import ro.dalvetec.db.actions.NodeAction;
import ro.dalvetec.db.actions.ViewAction;
import ro.dalvetec.db.common.DatabaseException;
import ro.dalvetec.db.common.DatabaseMessage;
import ro.dalvetec.db.nxd.XmlSchemaComponent;
import ro.dalvetec.db.tree.BaseNode;
import ro.dalvetec.db.tree.JdbcSession;
import ro.dalvetec.db.tree.NodeException;
import ro.dalvetec.db.tree.Session;

/**
 * A node representing an entry into the XML Schemas Repository.
 */

public class OracleXmlSchemaNode extends BaseNode {
	/**
	 * The XML Schema description.
	 */
	private XmlSchemaComponent schemaComponent = null;

	public OracleXmlSchemaNode(Session session,
										   XmlSchemaComponent component) {
		super(session);
		schemaComponent = component;
	}
	
	/**
	 * A new empty list on each call: a schema entry has no children, which matches allowsChildren
	 * returning false.
	 */
	public List getInternalList(boolean tablesOnly)
		throws NodeException, DatabaseException
	{
		return new ArrayList();
	}

	/**
	 * Delete the schema from the repository.
	 */
	static void deleteSchema(java.sql.Connection connection, String       schemaUrl
                           )
		throws SQLException
	{
		// The schema URL is bound as a parameter rather than concatenated into the PL/SQL block,
		// and the package's cascade delete mode is passed as a fixed constant.
		CallableStatement statement = connection.prepareCall(
			"BEGIN\n"
			+"DBMS_XMLSchema.deleteSchema(?, DBMS_XMLSchema.delete_cascade);\n"
			+"END;");
		// The statement is closed in the finally block even when execute throws.
		try {
			statement.setString(1, schemaUrl);
			statement.execute();
		}
		finally {
			JdbcUtil.closeStatement(statement);
		}
	}
	
	public String getIconID(){
		return "xmlSchemaComp";
	}

	public String getName() {
		// For example, a local component shows as its schema URL followed by the localized Local
		// message in parentheses, and a global one by the localized Global message.
		return schemaComponent.getSchemaUrl() 
			+ " ("
			+ (schemaComponent.isLocal() ? 
					messages.getString("Local") : 
					messages.getString("Global"))
			+ ")";
	}

	public NodeAction getDoubleClickAction() {
		return getAction(ViewAction.class);
	}

	public NodeAction getAction(
		Class actionType)
	{
		// Each call returns a new action object, so the viewer or the deleted flag belongs only to
		// that instance; all other action types fall back to BaseNode.
		if (ViewAction.class.equals(actionType)){
			return new ViewSchemaAction();
		}
		else if (DeleteAction.class.equals(actionType)){
			return new DeleteSchemaAction();
		}
		return super.getAction(actionType);
	}

	public boolean allowsChildren(){
		return false;
	}

	private class ViewSchemaAction implements ViewAction {
		private ViewAction.Viewer viewer;

        public int getOrder() {
            return 4;
        }

        public String getLabel() {
            return messages.getString("View");
        }

        public void execute() {
			try {
				// The path starts with "true" or "false" for the local flag, then "/", then the
				// encoded schema URL; a local schema gives "true/" followed by the encoded URL.
				String path = (schemaComponent.isLocal() ? "true" : "false")
					+"/"
					+ro.dalvetec.db.DbUtil.encodePath(schemaComponent.getSchemaUrl());
				URL url = ro.dalvetec.db.DbUtil.createUrl(
					getSession().getSessionInfo(), path, false);
				viewer.view(url, 2);
			}
			catch (java.io.IOException ioe){
				// IO failures are shown through presentMessage together with this node's XPath
				// expression rather than rethrown.
				presentMessage(
					new DatabaseMessage(2, ioe.getMessage(), 
						getXPathExpression()));
			}
		}
		
		public void setViewer(ViewAction.Viewer viewer) {
			this.viewer = viewer;
		}
	}
	
	/**
	 * The action delete resource.
	 */
	private class DeleteSchemaAction implements DeleteAction {
		private boolean deleted;

		public int getOrder() {
			return 6;
		}

	    public String getLabel() {
	        return messages.getString("Unregister");
	    }
	    
	    public void execute(){
	    	// Reset first so that a declined confirmation or a failed delete leaves isDeleted
	    	// false.
	    	deleted = false;
	        if (getSession().getDialogsProvider().showConfirmDialog(
				messages.getString("Are_you_sure_you_want_to_delete"))
				    == JOptionPane.YES_OPTION){
				// Assumes the session is a JdbcSession; any other session type fails with a
				// ClassCastException.
				Connection connection = ((JdbcSession)getSession()).getJdbcConnection();
				try {
					deleteSchema(connection, schemaComponent.getSchemaUrl());
					// Set only after deleteSchema has returned without an exception.
					deleted = true;
				}
				catch (SQLException e) {
					presentMessage(
						new DatabaseMessage(e, getXPathExpression()));
				}
	        }
	    }

	    /**
	     * Get <code>true</code> after the execution proved to be successful.
	     */
        public boolean isDeleted() {
            return deleted;
        }
	}
}
