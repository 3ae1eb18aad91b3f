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
import ro.dalvetec.db.c.t;
import ro.dalvetec.db.c.w;
import ro.dalvetec.db.g.cb;
import ro.dalvetec.db.g.nb;
import ro.dalvetec.db.g.tb;
import ro.dalvetec.db.g.zb;
import ro.dalvetec.db.xmldb.oracle.OracleSession;
import ro.dalvetec.xml.encoding.EncodingDetector;

/**
 * Groups the nodes of the XML Schemas registered in the database.
 */
public class XmlSchemasRepositoryNode extends ro.dalvetec.db.c.i {

	/**
	 * The name of the repository.
	 */
	private final static String REPOSITORY_NAME = "XML Schemas Repository";

	/**
	 * Constructor
	 * @param parent the parent node
	 */
	public XmlSchemasRepositoryNode(w parent) {
		super(parent);
	}
	
	/**
	 * @param useCache use cache
	 * @see ro.dalvetec.db.c.i#getInternalList(boolean)
	 */
	public List getInternalList(boolean useCache)
		throws ro.dalvetec.db.c.l, ro.dalvetec.db.core.d {
		
		// The cast assumes this node's session is always an OracleSession; any other session type
		// makes it throw ClassCastException.
		OracleSession session = (OracleSession) (Object) pd();
		
		List nodes = new ArrayList();
		try {
			List components = session.getXmlSchemaComponents();
			Iterator iterator = components.iterator();
			while (iterator.hasNext()) {
				ro.dalvetec.db.nxd.l component = (ro.dalvetec.db.nxd.l) iterator.next();
				XmlSchemaComponentNode dptn = new XmlSchemaComponentNode(pd(), component);
				// Each child node gets this repository node as its parent through rd.
				dptn.rd(this);
				nodes.add(dptn);									
			}			
		} catch (SQLException e) {
			throw new ro.dalvetec.db.c.l(e, this);
		}
		return nodes;
	}

	/**
	 * 
	 * @see ro.dalvetec.db.c.i#getIconID()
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
			String arrayOfBytesAsString = builder.toString();			
			st.setString(2, arrayOfBytesAsString);
			st.execute();
		} finally {
			// The input stream and the statement are closed whether the registration succeeds or
			// fails.
			IOStreamUtil.closeQuietly(bufIS);			
			ro.dalvetec.db.JdbcUtil.close(st);
		}
	}
	
	/**
	 * @see ro.dalvetec.db.c.i#getAction(java.lang.Class)
	 */
	public ro.dalvetec.db.g.c getAction(Class actionType) {
		if (tb.class.equals(actionType)
				|| cb.class.equals(actionType)
				|| nb.class.equals(actionType)) {
			//Paste/cut/rename are not supported for now
			return null;
		}
		if (zb.class.equals(actionType)) {
			return new RegisterAction();
		}
		return super.getAction(actionType);
	}

	/**
	 * @see ro.dalvetec.db.c.i#getName()
	 */
	public String getName() {
		return REPOSITORY_NAME;
	}
	
	private class RegisterAction implements zb {

		/**
		 * @see ro.dalvetec.db.g.c#otr()
		 */
		public int otr() {
			return 6;
		}

		/**
		 * @see ro.dalvetec.db.g.c#rtr()
		 */
		public String rtr() {
			return zb.getString("Register")+"...";
		}
		
		public String ptr() {
			return "Register";
		}
		
		/**
		 * @see ro.dalvetec.db.g.c#str()
		 */
		public String str() {			
			return null;
		}
		
		/**
		 * @see ro.dalvetec.db.g.c#qtr()
		 */
		public boolean qtr() {
			try {
				// A null selection means the dialog was cancelled, so nothing is registered.
				ro.dalvetec.db.nxd.l selSchema = pd().getDialogsProvider().x();
				if (selSchema == null) {
					return false;
				}
				t session = (t) (Object) pd();
				Connection conn = session.getJdbcConnection();
				registerSchema(conn,
						selSchema.f(),
						selSchema.d(),
						selSchema.j());
				return true;
			} catch (Exception e) {
				presentMessage(new ro.dalvetec.db.core.b(e, rtr()));
				return false;
			}     		
		}
	}
	
	/**
	 * Return -1 because no guarantee can be made about the size of 
	 * the internal list.
	 * @see ro.dalvetec.db.c.i#n()
	 */
	protected int n() {
		// -1 means the size is unknown, because it depends on how many schemas are registered.
		return -1;
	}

}
