/*
 * Lists the XML schemas registered under one SQL schema as tree nodes and registers new ones
 * through DB2's XSR stored procedures. The register action gets a registration from a dialog and
 * offers to drop a same-named schema first. It then calls XSR_REGISTER for the primary document,
 * XSR_ADDSCHEMADOC for each further document, an optional COMMENT ON, and XSR_COMPLETE last. If a
 * step fails, it drops the object it was building. Every step uses the session's JDBC connection
 * and the upper-cased schema name held here.
 */
package ro.dalvetec.db.xsr.db2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import ro.dalvetec.basic.io.IOStreamUtil;
import ro.dalvetec.db.DbUtil;
import ro.dalvetec.db.StatementCloser;
import ro.dalvetec.db.actions.DbAction;
import ro.dalvetec.db.actions.DbRegisterAction;
import ro.dalvetec.db.core.DbCoreException;
import ro.dalvetec.db.core.DbMessage;
import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.db.model.DatabaseNode;
import ro.dalvetec.db.model.DatabaseSession;
import ro.dalvetec.db.model.JdbcSession;
import ro.dalvetec.db.nxd.XmlSchemaComponentInfo;
import ro.dalvetec.db.nxd.XmlSchemaInfo;
import ro.dalvetec.db.nxd.XmlSchemaRegistration;
import ro.dalvetec.db.nxd.db2.DB2Session;

public class XmlSchemasRepository extends DatabaseNode {

	private static final String REPOSITORY_NAME = "XML Schemas Repository";

	private String m_schemaName = null;

	public XmlSchemasRepository(DatabaseSession ds, String schemaName) {
		super(ds);
		// Normalised once so every lookup and procedure call uses the same form; for example "
		// db2admin " becomes "DB2ADMIN". A null name throws NullPointerException.
		m_schemaName = schemaName.trim().toUpperCase();
	}

	 public List getInternalList(boolean markedAction) throws DatabaseException, DbCoreException {
		DB2Session session = getSession();
		List xmlSchemasNodes = new ArrayList();
		try {
			List<XmlSchemaInfo> xmlSchemasList = (List<XmlSchemaInfo>) session.getXmlSchemas(m_schemaName);
			for (XmlSchemaInfo xmlSchemaInfo : xmlSchemasList) {
				XmlSchemaNode xmlSchemaNode = new XmlSchemaNode(getSession(), xmlSchemaInfo);
				xmlSchemaNode.setParent(this);
				xmlSchemasNodes.add(xmlSchemaNode);
			}

		} catch (SQLException ex) {
			throw new DatabaseException(ex, this);
		}
		return xmlSchemasNodes;

	 }

	 public String getIconID() {
		return "xmlSchemasRepo";
	 }

	/**
	 * Checks if a schema with given name is in the repository
	 */
	boolean containsSchema(String schemaName) throws DatabaseException, DbCoreException {
		// Each call builds new child nodes through getInternalList, and names are compared
		// ignoring case, so "po" matches a schema named "PO".
		List nodes = getInternalList(false);
		for( Object obj: nodes ) {
			XmlSchemaNode node = (XmlSchemaNode) obj;
			if( schemaName.equalsIgnoreCase(node.getName() )) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The object is created by XSR_REGISTER, documents and the comment are attached to it, and
	 * XSR_COMPLETE is called last. Any exception stops the sequence and propagates to the register
	 * action.
	 */
	private void registerSchema(XmlSchemaRegistration reg) throws SQLException, IOException{
	    callXsrRegister(reg.getName(), reg.getSchemaLocation(), reg.getPrimaryDocument().getFilePath());
	    if(!reg.getDocuments().isEmpty()){
	    	for(Object _comp: reg.getDocuments()) {
	    		XmlSchemaComponentInfo comp = (XmlSchemaComponentInfo) _comp;
	    		addSchemaDoc(reg.getName(), comp.getSchemaLocation(), comp.getFilePath());
	    	}
	    }
	    String comment = reg.getComment();
	    // A null or empty comment skips the COMMENT ON statement.
	    if(comment != null && !"".equals(comment))
	    	addComment(reg.getName(), reg.getComment());
	    completeRegistration(reg.getName(), reg.isAllowReparse());
	}

	private void callXsrRegister(String objectName, String schemaLocation, String filePath) throws SQLException, IOException {
		JdbcSession session = getSession();
	    Connection conn = session.getJdbcConnection();
	    String sql = "CALL SYSPROC.XSR_REGISTER(?,?,?,?,NULL)";
	    CallableStatement proc = conn.prepareCall(sql);

	    try {
		    proc.setString(1, m_schemaName);
		    proc.setString(2, objectName);
		    proc.setString(3, schemaLocation);

		    // Both streams are closed by try-with-resources once execute returns, and the
		    // statement is closed in the outer finally even if opening the file fails.
		    try (FileInputStream fis = new FileInputStream(filePath);
		    		BufferedInputStream in = new BufferedInputStream(fis)) {
		    	proc.setBinaryStream(4, in, (int) fis.getChannel().size());

		    	proc.execute();
		    }
	    } finally {
	    	StatementCloser.close(proc);
	    }
	}

	private void addSchemaDoc(String objectName, String schemaLocation, String filePath) throws SQLException, IOException {
		Connection conn = ((JdbcSession)getSession()).getJdbcConnection();
		File xsrFile = new File(filePath);
		// The file is opened before the statement is prepared, so a missing file throws before any
		// call is made. The finally closes both the statement and the stream.
		FileInputStream xsrFis = new FileInputStream(xsrFile);

		CallableStatement stm = null;
		try{
			String sql = "CALL SYSPROC.XSR_ADDSCHEMADOC(?,?,?,?,NULL)";
			stm = conn.prepareCall(sql);
		    stm.setString(1, m_schemaName);
		    stm.setString(2, objectName);
		    stm.setString(3, schemaLocation);
		    stm.setBinaryStream(4, xsrFis, (int) xsrFile.length());

		    stm.execute();
		} finally {
 		    StatementCloser.close(stm);
			IOStreamUtil.closeQuietly( xsrFis );
		}
	}

	private void completeRegistration(String objectName, boolean allowReparse) throws SQLException {
		Connection conn = ((JdbcSession)getSession()).getJdbcConnection();
		CallableStatement stm = conn.prepareCall("CALL SYSPROC.XSR_COMPLETE(?,?,NULL,?)");
		try{
			stm.setString(1, m_schemaName);
			stm.setString(2, objectName);
			// The flag goes into the fourth argument as 1 or 0, and the third argument is left
			// NULL.
			stm.setInt(3, allowReparse?1:0);
			stm.execute();
		} finally {
			StatementCloser.close(stm);
		}
	}

	private void addComment(String objectName , String comment) throws SQLException {
		Connection conn = ((JdbcSession)getSession()).getJdbcConnection();
		Statement stm = conn.createStatement();
		try{
			// Single quotes in the comment are doubled for the SQL literal, so order's schema
			// becomes 'order''s schema'.
			String sql = "COMMENT ON XSROBJECT " + DbUtil.quoteName(m_schemaName, conn.getMetaData()) + "." + DbUtil.quoteName(objectName, conn.getMetaData()) + " IS '" + comment.replaceAll("'","''") + "'" ;
			stm.executeUpdate(sql);
		} finally {
			StatementCloser.close(stm);
		}
	}

	@Override
	public DbAction getAction(Class actionClass) {
	    if(DbRegisterAction.class.equals(actionClass) )
	        return new RegisterAction();
	    else
	        return super.getAction(actionClass);
	}

	 public String getName(){
		return REPOSITORY_NAME;
	 }

	 protected int getSortOrder() {
		return -1;
	 }

    private class RegisterAction implements DbRegisterAction{
    	public int getOrder() {
    		return 6;
    	}

    	public String getDisplayName() {
    		return resources.getString("Register") + "...";
    	}

    	public String getCommandName() {
    		return "Register";
    	}

    	public String getIconId() {
    		return null;
    	}

    	public boolean execute() {
    		JdbcSession session = getSession();
    	    Connection conn = session.getJdbcConnection();

    	    // A null from the dialog ends the action with false before the database is touched.
    	    XmlSchemaRegistration reg = getSession().getDialogsProvider().showRegisterDialog();
    	    if(reg == null) {
    	    	return false;
    	    }
    	    try {
    	    	if(containsSchema(reg.getName())) {
	    	    	int ret = getSession().getDialogsProvider().showConfirm(
	    	    			resources.getString("Duplicate_xml_schema_drop_and_register")
	    	    			);
	    	    	// Only a reply of 0 drops the existing schema, so the new one can be registered
	    	    	// under the same name. Any other reply keeps it and stops.
	    	    	if(ret != JOptionPane.YES_OPTION)
	    	    		return false;
	    	    	else
	    	    		XmlSchemaNode.dropXsrObject(conn, m_schemaName, reg.getName().toUpperCase());
    	    	}

    	    } catch(Exception ex) {
    	    	// A failure while checking or dropping is reported, and nothing is registered.
    	    	presentMessage(new DbMessage(ex, getDisplayName()));
    	    	return false;
    	    }

    	    try{
    		    // Registration runs only after the duplicate check, so a confirmed replacement has
    		    // already dropped the old schema.
    		    registerSchema(reg);
    		    return true;
    	    } catch(Exception ex) {
    	    	// The error is shown with message type 2, then the object is dropped by its
    	    	// upper-cased name to remove what the failed steps created. A failed drop is
    	    	// reported separately, and the action still returns false.
    	    	presentMessage(new DbMessage(2, " Register failed: " + ex.getMessage() + " Schema will be unregistered.", resources.getString("Register") ) );
    	    	try{
    	    		XmlSchemaNode.dropXsrObject(conn, m_schemaName, reg.getName().toUpperCase());
    	    	}catch(Exception ex1){
    	    		presentMessage(new DbMessage(ex1, resources.getString("Register")));
    	    	}
    	    	return false;
    	    }
    	}
    }

}
