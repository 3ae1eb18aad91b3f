package ro.dalvetec.db.nxd.oracle;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ro.dalvetec.basic.io.IOStreamUtil;
import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.db.actions.CopyAction;
import ro.dalvetec.db.actions.MoveAction;
import ro.dalvetec.db.actions.RefreshAction;
import ro.dalvetec.db.model.DataSourceContext;
import ro.dalvetec.db.model.JdbcSession;
import ro.dalvetec.db.nodeactions.RegisterXmlSchemaAction;
import ro.dalvetec.db.xmldb.oracle.OracleSession;
import ro.dalvetec.xml.encoding.EncodingDetector;

/**
 * Groups the nodes of the XML Schemas registered in the database.
 */
public class XmlSchemasRepositoryNode extends ro.dalvetec.db.model.DataSourceNode {

	/**
	 * The name of the repository.
	 */
	private final static String REPOSITORY_NAME = "XML Schemas Repository";

	/**
	 * Constructor
	 * @param parent the parent node
	 */
	public XmlSchemasRepositoryNode(DataSourceContext parent) {
		super(parent);
	}
	
	/**
	 * @param useCache use cache
	 * @see ro.dalvetec.db.model.DataSourceNode#getInternalList(boolean)
	 */
	public List getInternalList(boolean useCache)
		throws ro.dalvetec.db.model.DatabaseException, ro.dalvetec.db.core.OperationException {
		
		// The cast assumes this node's session is always an OracleSession; any other session type
		// makes it throw ClassCastException.
		OracleSession session = (OracleSession) getDataSourceContext();
		
		List nodes = new ArrayList();
		try {
			List components = session.getXmlSchemaComponents();
			Iterator iterator = components.iterator();
			while (iterator.hasNext()) {
				ro.dalvetec.db.nxd.XmlSchemaComponent component = (ro.dalvetec.db.nxd.XmlSchemaComponent) iterator.next();
				XmlSchemaComponentNode node = new XmlSchemaComponentNode(getDataSourceContext(), component);
				// Each child node gets this repository node as its parent through setParent.
				node.setParent(this);
				nodes.add(node);									
			}			
		} catch (SQLException e) {
			throw new ro.dalvetec.db.model.DatabaseException(e, this);
		}
		return nodes;
	}

	/**
	 * 
	 * @see ro.dalvetec.db.model.DataSourceNode#getIconID()
	 */
	public String getIconID() {
		return "xmlSchemasRepo";
	}

	/**
	 * Registers an XML Schema resource address.
	 * 
	 * @param connection The database connection to use.
	 * @param schemaURL The URL under which the schema is registered.
	 * @param contentURL The address to be registered.
	 * @param isLocal If the schema is registered as local.
	 * 
	 * @throws SQLException Thrown in case of any database errors.
	 * @throws IOException Thrown in case of I/O errors.
	 */
	static void registerSchema(Connection connection, String schemaURL,
			String contentURL,
			boolean isLocal) throws SQLException, IOException {
		CallableStatement st = connection
            .prepareCall("BEGIN\n"
            	+ "DBMS_XMLSchema.registerSchema(?, ?, "
				+ (isLocal ? "true" : "false")
				+ ");\n"
            	+ "END;");
		BufferedInputStream bufIS = null;
		try {									
			st.setString(1, schemaURL);									
			// The schema document is fetched from contentURL on the client and sent as text, so
			// the database never reads that address itself.
			URL url = new URL(contentURL);
			InputStream is = url.openStream();
			bufIS = new BufferedInputStream(is);
			//The reader detects the encoding of the schema document, defaulting to UTF8.
			Reader reader = EncodingDetector.getInstance()
				.createReader(bufIS, contentURL, null, "UTF8", null);
			StringBuilder builder = IOUtil.read(reader);
			String schemaText = builder.toString();			
			st.setString(2, schemaText);
			st.execute();
		} finally {
			// The input stream and the statement are closed whether the registration succeeds or
			// fails.
			IOStreamUtil.closeQuietly(bufIS);			
			ro.dalvetec.db.JdbcUtil.close(st);
		}
	}
	
	/**
	 * @see ro.dalvetec.db.model.DataSourceNode#getAction(java.lang.Class)
	 */
	public ro.dalvetec.db.nodeactions.DatabaseAction getAction(Class actionType) {
		if (MoveAction.class.equals(actionType)
				|| RefreshAction.class.equals(actionType)
				|| CopyAction.class.equals(actionType)) {
			//Paste/cut/rename are not supported for now
			return null;
		}
		if (RegisterXmlSchemaAction.class.equals(actionType)) {
			return new RegisterAction();
		}
		return super.getAction(actionType);
	}

	/**
	 * @see ro.dalvetec.db.model.DataSourceNode#getName()
	 */
	public String getName() {
		return REPOSITORY_NAME;
	}
	
	private class RegisterAction implements RegisterXmlSchemaAction {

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
			return messages.getString("Register")+"...";
		}
		
		public String getName() {
			return "Register";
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
			try {
				// A null selection means the dialog was cancelled, so nothing is registered.
				ro.dalvetec.db.nxd.XmlSchemaComponent selSchema = getDataSourceContext().getDialogsProvider().chooseSchema();
				if (selSchema == null) {
					return false;
				}
				JdbcSession session = (JdbcSession) getDataSourceContext();
				Connection conn = session.getJdbcConnection();
				registerSchema(conn,
						selSchema.getSchemaUrl(),
						selSchema.getSourceUrl(),
						selSchema.isLocal());
				return true;
			} catch (Exception e) {
				presentMessage(new ro.dalvetec.db.core.ErrorMessage(e, getTitle()));
				return false;
			}     		
		}
	}
	
	/**
	 * Return -1 because no guarantee can be made about the size of 
	 * the internal list.
	 * @see ro.dalvetec.db.model.DataSourceNode#getMaxChildCount()
	 */
	protected int getMaxChildCount() {
		// -1 means the size is unknown, because it depends on how many schemas are registered.
		return -1;
	}

}
