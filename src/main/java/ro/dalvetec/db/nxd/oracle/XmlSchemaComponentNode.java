package ro.dalvetec.db.nxd.oracle;

import java.io.IOException;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.PathUtils;
import ro.dalvetec.db.actions.CopyAction;
import ro.dalvetec.db.actions.MoveAction;
import ro.dalvetec.db.actions.RefreshAction;
import ro.dalvetec.db.model.DataSourceContext;
import ro.dalvetec.db.model.JdbcSession;
import ro.dalvetec.db.nodeactions.NodeAction;
import ro.dalvetec.db.nodeactions.UnregisterXmlSchemaAction;
import ro.dalvetec.db.nodeactions.ViewAction;

/**
 * Node for XML Schema component.
 */
public class XmlSchemaComponentNode extends ro.dalvetec.db.model.DataSourceNode {

	/**
	 * Schema node info.
	 */
	private ro.dalvetec.db.nxd.XmlSchemaComponent xmlSchema = null;
	
	/**
	 * Constructor
	 * @param parent
	 * 			Parent node.
	 * @param xmlSchema
	 * 			Schema node info.
	 */
    public XmlSchemaComponentNode(DataSourceContext parent, ro.dalvetec.db.nxd.XmlSchemaComponent xmlSchema)
    {
      super(parent);
      this.xmlSchema = xmlSchema;
    }

	/**
	 * @see ro.dalvetec.db.model.DataSourceNode#getInternalList(boolean)
	 */
	public List getInternalList(boolean useCache)
		throws ro.dalvetec.db.model.DatabaseException, ro.dalvetec.db.core.OperationException {
		// Schema component nodes have no children, so the list is always empty.
		return new ArrayList();
	}

	/**
	 * Deletes a registered XML Schema, cascading to its dependent objects.
	 * 
	 * @param connection The connection to use in order to perform the action.
	 * @param schemaURL The schema to delete.
	 * 
	 * @throws SQLException Thrown in case of database access errors.
	 */
	static void deleteSchema(Connection connection, String schemaURL) throws SQLException {
		CallableStatement st = connection
            .prepareCall("BEGIN\n"
            	+ "DBMS_XMLSchema.deleteSchema(?, DBMS_XMLSchema.delete_cascade);\n"
            	+ "END;");
		try {
			st.setString(1, schemaURL);
			st.execute();
		} finally {
			ro.dalvetec.db.JdbcUtil.close(st);
		}
	}

	/**
	 * @see ro.dalvetec.db.model.DataSourceNode#getIconID()
	 */
	public String getIconID() {
		return "xmlSchemaComp";
	}
	
    /**
     * @see ro.dalvetec.db.model.DataSourceNode#getName()
     */
    public String getName() {
      return xmlSchema.getSchemaUrl() + 
    		  " (" + (xmlSchema.isLocal() ? messages.getString("Local") 
					  : messages.getString("Global")) + ")";
    }
    
	/**
	 * @see ro.dalvetec.db.model.DataSourceNode#getDoubleClickAction()
	 */
	public ro.dalvetec.db.nodeactions.DatabaseAction getDoubleClickAction() {
		return getAction(ViewAction.class);
	}

	/**
	 * @see ro.dalvetec.db.model.DataSourceNode#getAction(java.lang.Class)
	 */
	public ro.dalvetec.db.nodeactions.DatabaseAction getAction(Class actionType) {
		// Paste, cut and rename return null, so these actions are not available for this node.
		if (MoveAction.class.equals(actionType)
				|| RefreshAction.class.equals(actionType)
				|| CopyAction.class.equals(actionType)) {
			//Paste/cut/rename are not supported for now
			return null;
		}
		if (ViewAction.class.equals(actionType)) {
			return new NodeAction(this, true) {
				public Boolean perform() {
					try {
						// The URL reference is the local flag ("true" or "false"), a slash, and
						// then the schema URL run through PathUtils.encodeName, for example "true/<processed
						// URL>".
						String ref = (xmlSchema.isLocal() ? "true" : "false")
						  + "/" + PathUtils.encodeName(xmlSchema.getSchemaUrl());
						URL url = ro.dalvetec.db.PathUtils.getSchemaUrl(XmlSchemaComponentNode.this.getDataSourceContext().getSessionInfo(),
				      		ref, false);
						// Opens the schema in the editor as XSD content.
						urlOpener.open(url, "text/xsd");
						return true;
					} catch (IOException e) {
						XmlSchemaComponentNode.this.presentMessage(new ro.dalvetec.db.core.ErrorMessage(e, getTitle()));
						return false;
					}     		
				}
			};
		}
		if (ro.dalvetec.db.nodeactions.UnregisterXmlSchemaAction.class.equals(actionType)) {
			return new UnregisterAction();
		}
		return super.getAction(actionType);
	}
	
	/**
	 * Deletes the XML Schema component.
	 */
	private class UnregisterAction implements UnregisterXmlSchemaAction  {


		/**
		 * @see ro.dalvetec.db.nodeactions.DatabaseAction#getOrder()
		 */
		public int getOrder() {
			return 6;
		}

		/**
		 * @see ro.dalvetec.db.nodeactions.DatabaseAction#getTitle()
		 */
		public String getTitle() {
			return messages.getString("Unregister");
		}
		
		public String getName() {
			return "Unregister";
		}
		
		/**
		 * @see ro.dalvetec.db.nodeactions.DatabaseAction#getIconId()
		 */
		public String getIconId() {			
			return null;
		}
		
		/**
		 * @see ro.dalvetec.db.nodeactions.DatabaseAction#perform()
		 */
		public Boolean perform() {
			// The schema is deleted only when the confirmation dialog returns 0; any other answer
			// does nothing and returns false.
			if (getDataSourceContext()
					.getDialogsProvider()
					.showConfirmDialog(
						messages.getString("Are_you_sure_you_want_to_delete")) == 0) {
				JdbcSession session = (JdbcSession) getDataSourceContext();
				Connection conn = session.getJdbcConnection();
				try {
					deleteSchema(conn, xmlSchema.getSchemaUrl());
					return true;
				} catch (SQLException e) {
					presentMessage(new ro.dalvetec.db.core.ErrorMessage(e, getTitle()));
					return false;
				}
			}
			return false;
		}
	}

    /**
     * Always returns <code>false</code>, as schema component nodes have no
     * children.
     */
    public boolean allowsChildren() {
      return false;
    }

}
