/*
 * Shows one registered XML schema as a leaf node in the database tree, built from an XmlSchemaInfo
 * that supplies its id and local/global flag. getAction picks the actions the node offers. Open
 * builds a proxy URL from the session info and the schema id, then hands it to the URL opener.
 * Delete asks for confirmation and then drops the schema through a PL/SQL call on the session's
 * JDBC connection. Select all, SQL from select and rename give null, and other action types fall
 * back to DatabaseNode.
 */
package ro.dalvetec.db.xmlschema.oracle;

import java.io.IOException;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.JdbcUtil;
import ro.dalvetec.db.UrlUtil;
import ro.dalvetec.db.actions.Action;
import ro.dalvetec.db.actions.DefaultOpenAction;
import ro.dalvetec.db.actions.DeleteAction;
import ro.dalvetec.db.actions.OpenAction;
import ro.dalvetec.db.actions.RenameAction;
import ro.dalvetec.db.actions.SelectAllAction;
import ro.dalvetec.db.actions.SqlFromSelectAction;
import ro.dalvetec.db.core.DatabaseException;
import ro.dalvetec.db.core.ExceptionMessage;
import ro.dalvetec.db.model.DatabaseNode;
import ro.dalvetec.db.model.JdbcSession;
import ro.dalvetec.db.model.NodeException;
import ro.dalvetec.db.model.Session;
import ro.dalvetec.db.nxd.XmlSchemaInfo;

/**
 * An XML schema component. 
 */
public class XmlSchemaComponent extends DatabaseNode {
	// Member variables
	private XmlSchemaInfo schema = null;

	/**
	 * Constructor
	 * @param session The session.
	 * @param schema The schema.
	 */
	public XmlSchemaComponent( Session session, XmlSchemaInfo schema) {
		super(session);
		// getName, the open action and the delete action all read its id and local flag, so it
		// must not be null.
		this.schema = schema;
	}

	/**
	 * @see ro.dalvetec.db.model.DatabaseNode#getInternalList(boolean)
	 */
	public List getInternalList( boolean forceReload) throws NodeException, DatabaseException {
		// Always an empty list, whatever forceReload says, which matches allowsChildren returning
		// false.
		return new ArrayList();
	}

	/**
	 * Deletes the given schema.
	 * @param conn The connection.
	 * @param name The schema's name.
	 * @throws SQLException If there were errors.
	 */
	static void deleteSchema( Connection conn, String name) throws SQLException {
		// The schema name is bound as the only parameter, and the cascade option is fixed in the
		// call text, so every delete made here uses it.
		CallableStatement cs = conn.prepareCall(
			"BEGIN\n"
				+ "DBMS_XMLSchema.deleteSchema(?, "
				+ "DBMS_XMLSchema.delete_cascade);\n"
				+ "END;");
		try {
			cs.setString( 1, name);
			cs.execute();
		}
		finally {
			JdbcUtil.closeStatement(cs);
		}
	}

	/**
	 * @see ro.dalvetec.db.model.DatabaseNode#getIconID()
	 */
	public String getIconID() {
		return "xmlSchemaComp";
	}

	/**
	 * @see ro.dalvetec.db.model.DatabaseNode#getName()
	 */
	public String getName() {
		StringBuffer ret = new StringBuffer();
		// For a local schema with id po.xsd this builds po.xsd (Local), with the Local or Global
		// word taken from the message bundle.
		ret.append( schema.getId()).append( " (");
		if ( schema.isLocal()) {
			ret.append( messages.getString( "Local"));
		}
		else {
			ret.append( messages.getString( "Global"));
		}
		ret.append( ')');
		return ret.toString();
	}

	/**
     * @see ro.dalvetec.db.model.DatabaseNode#getDoubleClickAction()
     */
    public Action getDoubleClickAction() {
		// Delegates to getAction, so a double click runs the same open action as the menu.
		return getAction( OpenAction.class);
    }

	/**
	 * @see ro.dalvetec.db.model.DatabaseNode#getAction(java.lang.Class)
	 */
	@Override
	public Action getAction( Class actionType) {
		Action action = null;
		// Select all, SQL from select and rename map to null, so callers get no action of those
		// kinds for this node.
		if ( SelectAllAction.class.equals( actionType)) {
			// Select all
			action = null;
		}
		else if ( SqlFromSelectAction.class.equals( actionType)) {
			// SQL from select
			action = null;
		}
		else if ( RenameAction.class.equals( actionType)) {
			// Rename is not supported
			action = null;
		}
		else if ( OpenAction.class.equals( actionType)) {
			// View
			return new DefaultOpenAction( this, true) {
				@Override
				public Boolean perform() {
					try {
						// The proxy path is the local flag as text, a slash, then the encoded id:
						// a global schema with id po.xsd gives false/ followed by the encoded
						// po.xsd.
						String idSchema = ( schema.isLocal() ? "true" : "false")
							+ '/' + UrlUtil.encode(schema.getId());
				   		URL proxyURL = UrlUtil.createUrl(
				   				XmlSchemaComponent.this.getSession().getSessionInfo(), idSchema, false);
				   		urlOpener.open( proxyURL, "text/xsd");
						return true;
					}
					catch (IOException e) {
						// An IOException from building or opening the URL is shown to the user
						// instead of being thrown, and perform reports false.
						XmlSchemaComponent.this.presentMessage(new ExceptionMessage( e, getDisplayName()));
						return false;
					}
				}
			};
		} 
		else if ( DeleteAction.class.equals( actionType)) {
			// Delete schema
			action = new UnregisterAction();
		} 
		else {
			action = super.getAction( actionType);
		}
		// A new UnregisterAction is created for each DeleteAction request; the open branch returns
		// early and never reaches this line.
		return action;	
	}

	public boolean allowsChildren() {
		return false;
	}

	/**
	 * Delete schema action.
	 */
	private class UnregisterAction implements DeleteAction {
        /**
		 * @see ro.dalvetec.db.actions.Action#getCategory()
		 */
        public int getCategory() {
			return 6;
        }

        /**
		 * @see ro.dalvetec.db.actions.Action#getDisplayName()
		 */
        public String getDisplayName() {
			return messages.getString( "Unregister");
        }

        /**
		 * @see ro.dalvetec.db.actions.Action#getActionId()
		 */
        public String getActionId() {
			return "Unregister";
        }

        /**
		 * @see ro.dalvetec.db.actions.Action#getDescription()
		 */
        public String getDescription() {
        	return null;
        }

        /**
		 * @see ro.dalvetec.db.actions.Action#perform()
		 */
		public Boolean perform() {
        	boolean ret = false;
			// Only a dialog result of 0 goes on to the database; any other answer leaves ret false
			// and deletes nothing.
			if ( getSession().getDialogsProvider().showConfirmDialog(
				messages.getString( "Are_you_sure_you_want_to_delete")) == 0)
			{
				// Requires the session to be a JdbcSession; the connection is taken from it and is
				// not closed here.
				Connection conn = ( ( JdbcSession) getSession()).getJdbcConnection();
				try {
					deleteSchema( conn, schema.getId());
					ret = true;
				}
				catch (SQLException e) {
					// The SQLException is shown through the enclosing node and reported as false
					// rather than thrown.
					presentMessage(new ExceptionMessage( e, getDisplayName()));
					ret = false;
				}
			}
			return ret;
        }
    };
}
