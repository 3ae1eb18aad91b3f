/*
 * Container node that lists the registered XML schemas and registers new ones. Its children come
 * from the OracleSession's schema components, one OracleXmlSchemaNode each, with this node set as
 * parent. The register action gets a component from the dialogs provider, downloads the schema
 * document from the component's source URL and passes the URL and the document text to
 * DBMS_XMLSchema.registerSchema. IO and SQL failures are shown as messages under the
 * "RegisterSchema" context, and wasExecuted reports true only after a registration has completed.
 */
package ro.dalvetec.db.nxd.oracle;

import java.io.IOException;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ro.dalvetec.basic.io.IOStreamUtil;
import ro.dalvetec.db.JdbcUtil;
import ro.dalvetec.db.actions.NodeAction;
import ro.dalvetec.db.actions.RegisterAction;
import ro.dalvetec.db.common.DatabaseException;
import ro.dalvetec.db.common.DatabaseMessage;
import ro.dalvetec.db.nxd.XmlSchemaComponent;
import ro.dalvetec.db.xmldb.oracle.OracleSession;
import ro.dalvetec.db.tree.BaseNode;
import ro.dalvetec.db.tree.JdbcSession;
import ro.dalvetec.db.tree.NodeException;
import ro.dalvetec.db.tree.Session;
import ro.dalvetec.io.ReaderUtil;
import ro.dalvetec.xml.encoding.EncodingReaderFactory;

/**
 * Container node for all the XML schemas.
 */

public class OracleXmlSchemasNode extends BaseNode {
	private final static String REPOSITORY_NAME = "XML Schemas Repository";

	public OracleXmlSchemasNode(Session session) {
		super(session);
	}
	
	public List getInternalList(boolean tablesOnly)
		throws NodeException, DatabaseException
	{
		// The tablesOnly flag is ignored, and the cast requires that the session be an
		// OracleSession.
		OracleSession session = (OracleSession)getSession();
		List schemasNodes = new ArrayList();
		try {
			Iterator schemas = session.getXmlSchemaComponents().iterator();
			while (schemas.hasNext()){
				OracleXmlSchemaNode oracleXmlSchemaNode = new OracleXmlSchemaNode(getSession(), (XmlSchemaComponent)schemas.next());
				oracleXmlSchemaNode.setParent(this);
				schemasNodes.add(oracleXmlSchemaNode);
			}
		} catch (SQLException e) {
			// On an SQLException no partial list is returned; the stack trace is printed and the
			// error is rethrown wrapped in a NodeException.
			e.printStackTrace();
			throw new NodeException(e);
		}

		return schemasNodes;
	}

	public String getIconID(){
		return "xmlSchemasRepo";
	}


	/**
	 * Register a new schema at the given location given a logical name.
	 */
	static void registerSchema(java.sql.Connection connection, String       schemaUrl,
                              String      location,  boolean local)
		throws SQLException, IOException 
	{
		// The local flag is concatenated as a Java boolean literal, so a local schema yields
		// "registerSchema(?, ?, true)"; only the URL and the document text are bound.
		CallableStatement statement = connection.prepareCall(
			"BEGIN\n"
			+"DBMS_XMLSchema.registerSchema(?, ?, "+local+");\n"
			+"END;");
		Reader reader = null;
		try {
			statement.setString(1, schemaUrl);
			
			// Opens the location as a URL stream and decodes it through EncodingReaderFactory,
			// passing "UTF8" as the encoding argument.
			reader = EncodingReaderFactory.createStreamReader(
				new java.io.BufferedInputStream(
					new java.net.URL(location).openStream()),
				location, null, "UTF8", null);
			
			// The whole document is read into memory and bound as a single string.
			statement.setString(2, ReaderUtil.readAll(reader).toString());
			statement.execute();
		}
		finally {
			// Both closes run even when reading or execution throws; the reader is still null if
			// opening the URL failed.
			IOStreamUtil.closeQuietly(reader);
			JdbcUtil.closeStatement(statement);
		}
	}

	public NodeAction getAction(
		Class                  actionType)
	{
		if (RegisterAction.class.equals(actionType))
		{
			return new RegisterSchemaAction();
		}
		return super.getAction(actionType);
	}
	

	public String getName() {
		// A fixed, non-localized label, unlike the message-based labels of the actions.
		return REPOSITORY_NAME;
	}
	
	private class RegisterSchemaAction 
		implements RegisterAction 
	{
		private boolean executed = false;

		public int getOrder() {
			return 6;
		}

		public String getLabel() {
			return messages.getString("Register");
		}

		public void execute() {
			// Cleared at the start of each run so the flag describes only the latest attempt.
			executed = false;
			try {
				XmlSchemaComponent component = getSession().getDialogsProvider().showRegisterSchemaDialog();
				// A null component means the dialog produced no schema, so nothing is registered
				// and executed stays false.
				if (component != null) {			
					Connection connection =
						((JdbcSession)getSession())
							.getJdbcConnection();
					registerSchema(connection, component.getSchemaUrl(), component.getSourceUrl(),
						component.isLocal());
					executed = true;
				}
			} 
			catch (IOException ioe) {
				// Both IO and SQL failures are reported here and not propagated, so callers must
				// check wasExecuted.
				presentMessage(
					new DatabaseMessage(
						ioe, 
						"RegisterSchema"));
			}
			catch (SQLException e) {
				presentMessage(
					new DatabaseMessage(
						e, 
						"RegisterSchema"));
			}
		}

		public boolean wasExecuted() {
			return executed;
		}
	}
}
