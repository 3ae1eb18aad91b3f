/*
 * Lists the XML schemas known to an Oracle session as a tree node and registers new ones.
 * getInternalList gets the schema info list from the OracleSession and wraps each entry in an
 * XmlSchemaComponent whose parent is this node. The register action asks a dialog for the schema's
 * id, location and local flag. It then reads the schema text from that location and passes it to
 * DBMS_XMLSchema.registerSchema on the session's JDBC connection. Select all, SQL from select and
 * rename give null, and other action types fall back to DatabaseNode.
 */
package ro.dalvetec.db.xmlschema.oracle;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ro.dalvetec.basic.io.IOStreamUtil;
import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.db.JdbcUtil;
import ro.dalvetec.db.actions.Action;
import ro.dalvetec.db.actions.CreateAction;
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
import ro.dalvetec.db.xmldb.oracle.OracleSession;
import ro.dalvetec.xml.encoding.EncodingDetector;

/**
 * A repository of XML schemas. 
 */
public class XmlSchemasRepository extends DatabaseNode {
	// Member variables
	private final static String REPOSITORY_NAME 
		= "XML Schemas Repository";

	/**
	 * Constructor
	 * @param session The session.
	 */
	public XmlSchemasRepository( Session session) {
		super(session);
	}

	/**
	 * @see ro.dalvetec.db.model.DatabaseNode#getInternalList(boolean)
	 */
	public List getInternalList( boolean forceReload) throws NodeException, DatabaseException {
		// Requires the session to be an OracleSession, because the schema list comes from its
		// getXmlSchemaComponents.
		OracleSession session = ( OracleSession) getSession();
		List children = new ArrayList();
		try {
			List schemaComps = session.getXmlSchemaComponents();
			// Each entry is cast to XmlSchemaInfo, so the list must hold only those; every call
			// builds new components for all entries, whatever forceReload says.
			for ( Iterator i = schemaComps.iterator(); i.hasNext();) {
				XmlSchemaInfo schemaComp = ( XmlSchemaInfo) i.next();
				XmlSchemaComponent comp = new XmlSchemaComponent( getSession(), schemaComp);
				// Links each child back to this repository node.
				comp.setParent( this);
				children.add( comp);
			}
		}
		catch (SQLException e) {
			// A SQLException while fetching the list is wrapped in a NodeException naming this
			// node, and no partial list is returned.
			throw new NodeException( e, this);
		}
		return children;
	}

	/**
	 * @see ro.dalvetec.db.model.DatabaseNode#getIconID()
	 */
	public String getIconID() {
		return "xmlSchemasRepo";
	}

	/**
	 * Registers the given XML schema.
	 * @param conn The connection.
	 * @param id The schema's name.
	 * @param schemaLocation The URL to the schema.
	 * @param local Local or global schema.
	 * @throws SQLException 
	 * @throws IOException
	 */
	static void registerSchema( Connection conn, String id, 
		String schemaLocation, boolean local) 
		throws SQLException, IOException 
	{
		// The local flag is written into the PL/SQL text as the literal true or false, while the
		// id and the schema text are bound as the two parameters.
		CallableStatement cs = conn.prepareCall(
			"BEGIN\n"
				+ "DBMS_XMLSchema.registerSchema(?, ?, "
				+ local + ");\n"
				+ "END;");
		BufferedInputStream bi = null;
		try {
			cs.setString( 1, id);
			// schemaLocation must be a URL string; a malformed one fails as an IOException before
			// the statement is executed.
			InputStream in = new URL( schemaLocation).openStream();
			bi = new BufferedInputStream( in);
			// The whole schema document is read into memory through a reader from EncodingDetector
			// and bound as a single string.
			StringBuilder sb = IOUtil.read( 
				EncodingDetector.getInstance().createReader(
					bi, schemaLocation, null, "UTF8", null));
			cs.setString( 2, sb.toString());
			cs.execute();
		}
		finally {
			// Closed in finally, so the stream and the statement are both released even when
			// reading or execute fails.
			IOStreamUtil.closeQuietly( bi);
			JdbcUtil.closeStatement( cs);
		}
	}

	/**
	 * @see ro.dalvetec.db.model.DatabaseNode#getAction(java.lang.Class)
	 */
	@Override
	public Action getAction( Class actionType) {
		Action action = null;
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
		else if ( CreateAction.class.equals( actionType)) {
			// Register new.
			action = new RegisterAction();
		}
		else {
			action = super.getAction( actionType);
		}
		return action;	
	}

	/**
	 * @see ro.dalvetec.db.model.DatabaseNode#getOrder()
	 */
	protected int getOrder() {
		return -1;
	}

	/**
	 * @see ro.dalvetec.db.model.DatabaseNode#getName()
	 */
	public String getName() {
		return REPOSITORY_NAME;
	}

	/**
	 * Register schema action.
	 */
	private class RegisterAction implements CreateAction {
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
	        return messages.getString( "Register") + "...";
        }

        /**
		 * @see ro.dalvetec.db.actions.Action#getActionId()
		 */
        public String getActionId() {
	        return "Register";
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
			try {
				XmlSchemaInfo schema = getSession().getDialogsProvider().showRegisterSchemaDialog();
				// A null from the dialog means there is nothing to register, and perform returns
				// false without touching the database.
				if ( schema != null) {
					Connection conn = ( ( JdbcSession) getSession()).getJdbcConnection();
					registerSchema( conn, schema.getId(), schema.getLocation(), schema.isLocal());
					return true;
				}
				else {
					return false;
				}
			}
			catch (Exception e) {
				// Any exception, including SQL and I/O failures from registerSchema, is shown to
				// the user and reported as false.
				presentMessage(new ExceptionMessage( e, getDisplayName()));
				return false;
			}
		}
	}
}
