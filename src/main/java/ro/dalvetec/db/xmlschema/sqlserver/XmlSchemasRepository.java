/*
 * Lists the XML schema collections of one database schema as a tree node. Each collection becomes
 * an XmlSchemaCollectionNode that carries the same database name. The node's Register action asks
 * the dialogs provider for a schema definition and then creates a new collection from its files.
 * It does this with one batch that switches to the target database, runs CREATE XML SCHEMA
 * COLLECTION, and returns to the database that was current before. A single file is bound as a
 * binary stream. Several files are read and joined into one string parameter.
 */
package ro.dalvetec.db.xmlschema.sqlserver;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ro.dalvetec.basic.io.IOStreamUtil;
import ro.dalvetec.basic.util.Equaler;
import ro.dalvetec.db.DbUtil;
import ro.dalvetec.db.JdbcUtil;
import ro.dalvetec.db.actions.NodeAction;
import ro.dalvetec.db.actions.RegisterNodeAction;
import ro.dalvetec.db.core.DatabaseException;
import ro.dalvetec.db.core.ErrorMessage;
import ro.dalvetec.db.model.JdbcSession;
import ro.dalvetec.db.model.NodeException;
import ro.dalvetec.db.model.Session;
import ro.dalvetec.db.model.TreeNode;
import ro.dalvetec.db.nxd.XmlSchemaCollection;
import ro.dalvetec.db.nxd.XmlSchemaDefinition;
import ro.dalvetec.db.sqlserver.SQLServerSession;

public class XmlSchemasRepository extends TreeNode{
	
	/**
	 * The node always shows this fixed label, whatever the database or schema.
	 */
	private static final String REPO_NAME = "XML Schemas Repository";

	/**
	 * Database name
	 */
	private String databaseName = null;

	/**
	 * The database schema name
	 */
	private String schemaName = null;
	
	/**
	 * Constructor
	 * @param connection
	 */
	public XmlSchemasRepository(Session connection, String databaseName, String schemaName) {
		super(connection);
		this.databaseName = databaseName;
		// The schema name is stored trimmed and is used both for listing collections and as the
		// owner in CREATE; a null schemaName throws here.
		this.schemaName = schemaName.trim();
	}
	
	@Override
	public List getInternalList(boolean reloadAll) throws NodeException,DatabaseException {

		SQLServerSession session = (SQLServerSession)getSession();

		List list = new ArrayList();
		try {
			// Collections are fetched for this database and schema, and each one is wrapped in a
			// collection node whose parent is this repository.
			List collections = session.getXmlSchemas(databaseName, schemaName);
			for (Iterator it = collections.iterator(); it.hasNext();) {
				XmlSchemaCollection element = (XmlSchemaCollection) it.next();

				XmlSchemaCollectionNode node = new XmlSchemaCollectionNode(getSession(), element, databaseName);
				node.setParent(this);
				list.add(node);
			}
		}
		catch (SQLException e) {
			// SQL errors are rethrown as NodeException tied to this node.
			throw new NodeException(e, this);
		}
		return list;
	}

	@Override
	public String getIconID() {
		return "xmlSchemasRepo";
	}
	
	/**
	 * Registers a new XML schema collection.
	 * 
	 * @param schemaCollection The schema collection.
	 * @throws SQLException 
	 * @throws IOException 
	 */
	void registerSchemaCollection(final XmlSchemaDefinition schemaCollection) throws
	        SQLException, IOException {
	  Connection connection = ((JdbcSession)this.getSession()).getJdbcConnection();
	  
	  String dbBeforeCreate = null;
    Statement stmt = connection.createStatement();
    ResultSet rs = null;
    try {
      // Reading the current database first lets the batch end by switching back to it, which is
      // the same order the collection node uses for drop and add.
      rs = stmt.executeQuery("select db_name()");
      if (rs.next()) {
        dbBeforeCreate = rs.getString(1);
      }
    } finally {
      JdbcUtil.closeResultSet(rs);
      JdbcUtil.closeStatement(stmt);
    }
	  
	  StringBuilder statement = new StringBuilder("USE ");
	  statement.append(DbUtil.quoteIdentifier(databaseName, connection.getMetaData()));
	  statement.append("; CREATE XML SCHEMA COLLECTION ");
    statement.append(DbUtil.quoteIdentifier(schemaName, connection.getMetaData())).append('.');
    statement.append(DbUtil.quoteIdentifier(schemaCollection.getName(), connection.getMetaData()));
	  // The collection's content is the single ? parameter, filled from the chosen files below.
	  statement.append(" AS ?;");
	  // A switch back is added only when the earlier database is known and differs; for example,
	  // creating in Sales while on master appends USE master.
	  if(dbBeforeCreate != null && !Equaler.verifyEquals(dbBeforeCreate, databaseName)){
	    statement.append(" USE ").append(DbUtil.quoteIdentifier(dbBeforeCreate, connection.getMetaData()));
	    statement.append(";");
	  }
	  
	  // The statement is prepared before any file is read, so the finally block below closes it
	  // even when reading a file fails.
	  PreparedStatement registerSchemaCollectionStmt = 
	          connection.prepareStatement(statement.toString());
	  
	  //Set parameter value
	  BufferedInputStream bufferedInputStream = null;
	  try {
	    List fileHrefs = schemaCollection.getFilePaths();
	    // A single path is sent as a byte stream whose length is the file's size.
	    if(fileHrefs.size() == 1) {
	      // A single file is uploaded as binary.
	      FileInputStream fis = new FileInputStream((String)fileHrefs.get(0));
	      bufferedInputStream = new BufferedInputStream(fis);
	      registerSchemaCollectionStmt.setBinaryStream(1, 
	              bufferedInputStream, (int)fis.getChannel().size());
	    } else {
	      // Several files are joined into one string
	      StringBuilder schemasCollection = new StringBuilder();
	      // Contents are appended in list order with no separator, so files a.xsd and b.xsd become
	      // one string holding a's text followed by b's. An empty list also takes this branch and
	      // binds an empty string.
	      for(Iterator it=fileHrefs.iterator(); it.hasNext();) {
	        String fileURL = (String)it.next();
	        schemasCollection.append(DbUtil.readFileContent(fileURL));
	      }
	      registerSchemaCollectionStmt.setString(1, schemasCollection.toString());
	    }
	    //Execute SQL statement
	    registerSchemaCollectionStmt.executeUpdate();
	  } finally {
	    JdbcUtil.closeStatement(registerSchemaCollectionStmt);
	    // bufferedInputStream is set only in the single-file branch and stays null when several
	    // files were joined.
	    IOStreamUtil.closeQuietly(bufferedInputStream);
	  }
	}
	
	@Override
	public NodeAction getAction(Class actionClass) {
		// Only an exact RegisterNodeAction class request gets the register action; everything else
		// is resolved by TreeNode.
		if (RegisterNodeAction.class.equals(actionClass)) {
			return new RegisterAction();
		}
		return super.getAction(actionClass);
	}
	
	@Override
	public String getName() {
		return REPO_NAME;
	}

	@Override
	protected int getSortOrder() {
		// -1 is the value this node hands to TreeNode's sort ordering.
		return -1;
	}
	
	private class RegisterAction implements RegisterNodeAction {

		@Override
		public int getMnemonic() {
			return 6;
		}

		@Override
		public String getDisplayName() {
			return messages.getString("Register") + "...";
		}

		@Override
		public String getActionId() {
			return "Register";
		}

		@Override
		public String getDescription() {
			return null;
		}

		@Override
		public boolean performAction() {
			try {
				final XmlSchemaDefinition schemaDefn = getSession()
				        .getDialogsProvider().chooseSchemaDefinition();
				// A null definition means the dialog was cancelled, so nothing is created.
				if (schemaDefn == null) {
					return false;
				}

				registerSchemaCollection(schemaDefn);
				return true;
			} catch (Exception e) {
				// Any failure, from file reading or SQL, is shown to the user and the action
				// returns false.
				presentMessage(new ErrorMessage(e, RegisterAction.this.getDisplayName()));
			}
			return false;
		}
		
	}
	
}
