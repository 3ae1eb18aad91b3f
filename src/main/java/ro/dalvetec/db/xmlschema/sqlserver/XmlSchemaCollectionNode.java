/*
 * Shows one SQL Server XML schema collection as a tree node whose children are namespace nodes,
 * one per schema component the session reports for the collection's id. It also offers two actions
 * that change the database: Unregister drops the collection, and Add appends an XSD file to it.
 * Both changes follow the same order. First the current database is read with `select db_name()`.
 * Then a single batch switches to this node's database, runs the DDL, and switches back when the
 * database differed. The actions call these package-private methods only after the user confirms
 * or picks a file, and they report failures through presentMessage instead of throwing.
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

import javax.swing.JOptionPane;

import ro.dalvetec.basic.io.IOStreamUtil;
import ro.dalvetec.basic.util.Equaler;
import ro.dalvetec.db.DbUtil;
import ro.dalvetec.db.JdbcUtil;
import ro.dalvetec.db.actions.AddNodeAction;
import ro.dalvetec.db.actions.NodeAction;
import ro.dalvetec.db.actions.UnregisterNodeAction;
import ro.dalvetec.db.core.DatabaseException;
import ro.dalvetec.db.core.ErrorMessage;
import ro.dalvetec.db.model.JdbcSession;
import ro.dalvetec.db.model.NodeException;
import ro.dalvetec.db.model.Session;
import ro.dalvetec.db.model.TreeNode;
import ro.dalvetec.db.nxd.XmlSchemaCollection;
import ro.dalvetec.db.nxd.XmlSchemaComponent;
import ro.dalvetec.db.sqlserver.SQLServerSession;

public class XmlSchemaCollectionNode extends TreeNode{
	
	/**
	 * The XML Schema collection
	 */
	private XmlSchemaCollection collection = null;
	
	/**
	 * Database name
	 */
	private String databaseName = null;
	
	/**
	 * Constructor
	 * @param connection
	 */
	public XmlSchemaCollectionNode(Session connection, XmlSchemaCollection collection, 
			String databaseName) {
		super(connection);
		this.collection = collection;
		this.databaseName = databaseName;
	}
	
	@Override
	public List getInternalList(boolean reloadAll) throws NodeException,DatabaseException {

		// The cast requires the session to be a SQLServerSession, since only that type offers
		// getXmlSchemaComponents.
		SQLServerSession session = (SQLServerSession)getSession();

		List list = new ArrayList();
		try {
			// Components are looked up by database name plus collection id, and each child gets
			// the same session, database name and collection as this node.
			List namespaces = session.getXmlSchemaComponents(databaseName,
					collection.getId());
			for (Iterator it = namespaces.iterator(); it.hasNext();) {
				XmlSchemaComponent element = (XmlSchemaComponent) it.next();

				XmlSchemaNamespaceNode node = new XmlSchemaNamespaceNode(getSession(), databaseName,
						collection, element);
				// The parent link ties each namespace node back to this collection in the tree.
				node.setParent(this);
				list.add(node);
			}
		}
		catch (SQLException e) {
			// SQL failures are wrapped with this node as the failing node, so callers see a
			// NodeException rather than an SQLException.
			throw new NodeException(e, this);
		}
		return list;
	}

	@Override
	public String getIconID() {
		return "xmlSchema";
	}
	
	@Override
	public NodeAction getAction(Class actionClass) {
		// Matching uses exact Class equality, so only these two interface classes are recognised
		// here, and every call builds a fresh action; any other class is resolved by TreeNode.
		if(UnregisterNodeAction.class.equals(actionClass)){
			return new UnregisterAction();
		} else if(AddNodeAction.class.equals(actionClass)){
			return new AddAction();
		}
		
		return super.getAction(actionClass);
	}
	
	/**
	 * Drop this schema collection.
	 * @throws SQLException 
	 */
	void dropSchemaCollection() throws SQLException {
	  Connection connection = ((JdbcSession)this.getSession()).getJdbcConnection();
	  
	  String dbBeforeDrop = null;
    Statement stmt = connection.createStatement();
    ResultSet rs = null;
    try {
      // The current database is remembered so that the batch can switch back to it after the USE
      // below changes the connection's database.
      rs = stmt.executeQuery("select db_name()");
      // With no row, dbBeforeDrop stays null and the batch ends without a switch back.
      if (rs.next()) {
        dbBeforeDrop = rs.getString(1);
      }
    } finally {
      // The query statement is closed before the batch is built, so the same connection runs only
      // one statement at a time.
      JdbcUtil.closeResultSet(rs);
      JdbcUtil.closeStatement(stmt);
    }
    
    // Example: with database Sales, schema dbo, collection Orders and master current, the batch is
    // USE Sales; DROP XML SCHEMA COLLECTION dbo.Orders; USE master; with every name passed through
    // quoteIdentifier.
    StringBuilder statementStr = new StringBuilder("USE ");
    statementStr.append(DbUtil.quoteIdentifier(databaseName, connection.getMetaData()));
    statementStr.append("; DROP XML SCHEMA COLLECTION ");
    statementStr.append(DbUtil.quoteIdentifier(collection.getSchemaName(), connection.getMetaData())).append('.');
    // getName() returns the collection's own name, so this names the collection being dropped.
    statementStr.append(DbUtil.quoteIdentifier(getName(), connection.getMetaData())).append(';');
    // The trailing USE is added only when the earlier database is known and differs from the
    // target, so a connection already on the target gets a two-statement batch.
    if(dbBeforeDrop != null && !Equaler.verifyEquals(dbBeforeDrop, databaseName)){
      statementStr.append(" USE ").append(DbUtil.quoteIdentifier(dbBeforeDrop, connection.getMetaData()));
      statementStr.append(";");
    }

    Statement statement = connection.createStatement();
    try {
      // The whole batch goes through one executeUpdate, so the database switch, the drop and the
      // switch back run together on this connection.
      statement.executeUpdate(statementStr.toString());
    } finally {
      JdbcUtil.closeStatement(statement);
    }
	}
	
	/**
	 * Add a new schema file.
	 * 
	 * @param addWhat The new schema to add.
	 * @throws SQLException 
	 * @throws IOException 
	 */
	void addSchemaFile(String addWhat) throws SQLException, IOException {
	  Connection connection = ((JdbcSession)this.getSession()).getJdbcConnection();
	  
	  String dbBeforeCreate = null;
    Statement stmt = connection.createStatement();
    ResultSet rs = null;
    try {
      rs = stmt.executeQuery("select db_name()");
      if (rs.next()) {
        dbBeforeCreate = rs.getString(1);
      }
    } finally {
      JdbcUtil.closeResultSet(rs);
      JdbcUtil.closeStatement(stmt);
    }
	  
	  StringBuilder sb = new StringBuilder("USE ");
	  sb.append(DbUtil.quoteIdentifier(databaseName, connection.getMetaData()));
	  sb.append("; ").append("ALTER XML SCHEMA COLLECTION ");
    sb.append(DbUtil.quoteIdentifier(collection.getSchemaName(), connection.getMetaData())).append('.');
	  // The schema text is bound as the ? parameter instead of being spliced into the SQL, so the
	  // file's content needs no quoting.
	  sb.append(DbUtil.quoteIdentifier(collection.getName(), connection.getMetaData())).append(" ADD ?;");
	  if(dbBeforeCreate != null && !Equaler.verifyEquals(dbBeforeCreate, databaseName)){
      sb.append(" USE ").append(DbUtil.quoteIdentifier(dbBeforeCreate, connection.getMetaData()));
      sb.append(";");
    }
	  
    // The file is opened before the try block, so a missing file throws before any statement is
    // prepared.
    FileInputStream fis = new FileInputStream(addWhat);
    BufferedInputStream bufferedInputStream = new BufferedInputStream(fis);
    PreparedStatement ps = null;
    try {
      ps = connection.prepareStatement(sb.toString());
      // The declared length is the file's size in bytes, taken from its channel and narrowed to
      // int.
      ps.setBinaryStream(1, bufferedInputStream, (int)fis.getChannel().size());
      ps.executeUpdate();
    } finally {
      JdbcUtil.closeStatement(ps);
      // Closing the buffered wrapper also closes the underlying FileInputStream.
      IOStreamUtil.closeQuietly(bufferedInputStream);
    }
	}
	
	@Override
	public String getName() {
		return collection.getName();
	}
	
	/**
	 * @see UnregisterNodeAction
	 */
	private class UnregisterAction implements UnregisterNodeAction{

		@Override
		public int getMnemonic() {
			return 6;
		}

		@Override
		public String getDisplayName() {
			return messages.getString("Unregister");
		}

		@Override
		public String getActionId() {
			return "Unregister";
		}

		@Override
		public String getDescription() {
			return null;
		}

		@Override
		public boolean performAction() {
		  // The drop runs only on a YES answer; any other response returns false without touching
		  // the database.
		  int response = getSession().getDialogsProvider().showConfirmation(
				  messages.getString("Are_you_sure_you_want_to_delete"));
			
			//Yes option
			if(response == JOptionPane.YES_OPTION){
				try {
					dropSchemaCollection();
					// Returning true tells the caller the collection was dropped; a failed drop
					// falls through to false after the error is shown.
					return true;
				} catch (SQLException e) {
					presentMessage(new ErrorMessage(e, UnregisterAction.this.getDisplayName()));
				}
			}
			return false;
		}
		
	}
	
	/**
	 * @see AddNodeAction
	 */
	private class AddAction implements AddNodeAction{

		@Override
		public int getMnemonic() {
			return 6;
		}

		@Override
		public String getDisplayName() {
			return messages.getString("Add") + "...";
		}

		@Override
		public String getActionId() {
			return "Add";
		}

		@Override
		public String getDescription() {
			return null;
		}

		@Override
		public boolean performAction() {
		  try {
		    // The file chooser is limited to the xsd extension, and a null result means the user
		    // cancelled, which returns false.
		    String addWhat = getSession().getDialogsProvider()
		            .chooseFile("xsd", messages.getString("XML_schema"));
		    if(addWhat != null){
		        addSchemaFile(addWhat);
		        return true;
		    }
		  } catch (Exception e) {
		    presentMessage(new ErrorMessage(e, AddAction.this.getDisplayName()));
		  }
		  return false;
		}
		
	}

}
