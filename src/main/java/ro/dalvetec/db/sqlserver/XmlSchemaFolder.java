/*
 * Tree node for one XML schema collection in a SQL Server database. Its children are
 * XmlSchemaNamespace nodes, one for each schema component the session reports for the collection's
 * id. It also offers an Unregister action, which drops the collection, and an Add action, which
 * loads an .xsd file into it. Both SQL methods first read the connection's current database. They
 * then send one batch that switches to the collection's database with USE, runs the DDL, and
 * switches back when the current database was different.
 */
package ro.dalvetec.db.sqlserver;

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

import ro.dalvetec.basic.util.Equaler;
import ro.dalvetec.db.DbUtil;
import ro.dalvetec.db.actions.Action;
import ro.dalvetec.db.actions.AddChildAction;
import ro.dalvetec.db.actions.DeleteAction;
import ro.dalvetec.db.core.DatabaseException;
import ro.dalvetec.db.core.ErrorMessage;
import ro.dalvetec.db.model.DbNode;
import ro.dalvetec.db.model.JdbcSession;
import ro.dalvetec.db.model.NodeException;
import ro.dalvetec.db.model.Session;
import ro.dalvetec.db.nxd.XmlSchemaCollection;
import ro.dalvetec.db.nxd.XmlSchemaComponent;

/**
 * Tree node for an XML schema collection of a SQL Server database.
 */
public class XmlSchemaFolder extends DbNode {

	/**
	 * Supplies the id used to look up components, and the schema name and name used in the DDL.
	 */
	private XmlSchemaCollection collection = null;
	/**
	 * Database that holds the collection; used for the component lookup and as the USE target.
	 */
	private String databaseName = null;
	
	public XmlSchemaFolder(
		Session session,
		XmlSchemaCollection collection,
		String databaseName) {
		super(session);
		this.collection = collection;
		this.databaseName = databaseName;
	}
	
	@Override
	public List getInternalList(boolean refresh)
		throws NodeException, DatabaseException {
		// Casts the session to SQLServerSession, so this node must be created with a SQL Server
		// session.
		SQLServerSession srvSession = (SQLServerSession)getSession();
		List xmlSchemas = new ArrayList();
		try {
			// Components are fetched and new child nodes are built on every call, whatever the
			// refresh flag says.
			List childNamespaces = srvSession.getXmlSchemaComponents(databaseName, collection.getId());
			for (Iterator iter = childNamespaces.iterator(); iter.hasNext();) {
				final XmlSchemaComponent component =
					(XmlSchemaComponent)iter.next();
				XmlSchemaNamespace namespaceNode =
					new XmlSchemaNamespace(
						getSession(),
						this.databaseName,
						this.collection,
						component);
				namespaceNode.setParent(this);
				xmlSchemas.add(namespaceNode);
			}
		} catch (SQLException e) {
			// A failed lookup is wrapped with this node, so the caller sees which node failed.
			throw new NodeException(e, this);
		}

		return xmlSchemas;
	}

	@Override
	public String getIconID() {
		return "xmlSchema";
	}
	
	/**
	 * Drops the collection from the target database on the session's own connection. Any
	 * SQLException propagates to the caller.
	 */
	void dropCollection()
		throws SQLException {
		
		JdbcSession session =
			(JdbcSession)this.getSession();
		Connection jdbcConnection = session.getJdbcConnection();
		
		// Stays null when db_name() returns no row, and then no switch-back is appended.
		String existingDb = null;
		try (Statement stmt = jdbcConnection.createStatement()) {
			try (ResultSet rs = stmt.executeQuery("select db_name()")) {
				if (rs.next()) {
					existingDb = rs.getString(1);
				}
			}
		}
		
		StringBuilder buf = new StringBuilder();
		
		// Change current database is needed
		buf.append("USE ")
			.append(DbUtil.quoteIdentifier(databaseName, jdbcConnection.getMetaData()));
		
		// With database Sales, previous database master, schema dbo and collection Orders, the
		// batch becomes USE Sales; DROP XML SCHEMA COLLECTION dbo.Orders; USE master; with each
		// identifier quoted according to the connection's metadata.
		buf.append(
			"; DROP XML SCHEMA COLLECTION ")
			.append(DbUtil.quoteIdentifier(this.collection.getSchemaName(), jdbcConnection.getMetaData()))
			.append('.')
			.append(DbUtil.quoteIdentifier(this.getName(), jdbcConnection.getMetaData()))
			.append(';');
		
	    // Change back to previous database
		if (existingDb != null && !Equaler.verifyEquals(existingDb, databaseName)) {
			buf.append(" USE ")
				.append(DbUtil.quoteIdentifier(existingDb, 
				jdbcConnection.getMetaData()));
			buf.append(";");
		}
		
		try (Statement stmt = jdbcConnection.createStatement()) {
			stmt.executeUpdate(buf.toString());
		}
	}
	
	@Override
	public String getName() {
		// The displayed name is the collection's name, which dropCollection also puts into the
		// DROP statement.
		return this.collection.getName();
	}
	
	
	/**
	 * Adds the schema document in filePath to this collection. It uses the same USE and
	 * switch-back batch as dropCollection, but sends it as a prepared statement.
	 */
	void addSchema(String filePath) throws SQLException, IOException {
		JdbcSession session =
			(JdbcSession)this.getSession();
		Connection jdbcConnection = session.getJdbcConnection();
		
		String existingDb = null;
		try (Statement stmt = jdbcConnection.createStatement()) {
			try (ResultSet rs = stmt.executeQuery("select db_name()")) {
				if (rs.next()) {
					existingDb = rs.getString(1);
				}
			}
		}
		
		StringBuilder buf = new StringBuilder();
		
		// Change current database is needed
		buf.append("USE ")
			.append(DbUtil.quoteIdentifier(databaseName, jdbcConnection.getMetaData()));
		
		buf.append("; ")
			.append("ALTER XML SCHEMA COLLECTION ")
			.append(DbUtil.quoteIdentifier(this.collection.getSchemaName(), jdbcConnection.getMetaData()))
			.append('.')
			.append(DbUtil.quoteIdentifier(this.collection.getName(), jdbcConnection.getMetaData()))
			.append(" ADD ?;");
		
	    // Change back to previous database
		if (existingDb != null && !Equaler.verifyEquals(existingDb, databaseName)) {
			buf.append(" USE ")
				.append(DbUtil.quoteIdentifier(existingDb,
				jdbcConnection.getMetaData()));
			buf.append(";");
		}
		
		try (PreparedStatement stmt = jdbcConnection.prepareStatement(buf.toString())) {
			try (FileInputStream inputStream = new FileInputStream(filePath)) {
				try (final BufferedInputStream bis = new BufferedInputStream(inputStream)) {
					// The stream length is the file's size in bytes, read from its channel before
					// the update runs.
					stmt.setBinaryStream(1, bis, (int)inputStream.getChannel().size());
					stmt.executeUpdate();
				}
			}
		}
	}
	

	/**
	 * Delete action: asks for confirmation, then drops the collection. It returns true only when
	 * the drop succeeds. It returns false on cancel, or after showing the error when the drop
	 * fails.
	 */
	private class UnregisterAction implements DeleteAction {
		@Override
		public int getCategory() {
			// Uses the same category value as AddAction.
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
		public String getIconKey() {
			return null;
		}
		@Override
		public Boolean perform() {
			if (getSession().getDialogsProvider().showConfirmDialog(
				messages.getString(
				"Are_you_sure_you_want_to_delete")) == JOptionPane.YES_OPTION) {
				try {
					XmlSchemaFolder.this.dropCollection();
				} catch (SQLException e) {
					XmlSchemaFolder.this.presentMessage(
						new ErrorMessage(e, getDisplayName()));
					return false;
				}
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Add-child action: lets the user pick an xsd file and adds it to the collection.
	 */
	private class AddAction implements AddChildAction {
		@Override
		public int getCategory() {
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
		public String getIconKey() {
			return null;
		}
		@Override
		public Boolean perform() {
			
			try {
				String selectedFilePath = getSession().getDialogsProvider().chooseFile("xsd",
					messages.getString("XML_schema"));
				if (selectedFilePath == null) {
					// A null path means the chooser was dismissed, so the action returns false and
					// shows no message.
					return false;
				}
				
				addSchema(selectedFilePath);
			} catch (Exception e) {
				XmlSchemaFolder.this.presentMessage(
					new ErrorMessage(e, getDisplayName()));
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * DeleteAction maps to UnregisterAction and AddChildAction to AddAction, each created fresh
	 * per call. Any other action id falls back to DbNode.
	 */
	@Override
	public Action getAction(Class actionId)
	{
		if (DeleteAction.class.equals(actionId)) {
			return new UnregisterAction();
		}
		
		if (AddChildAction.class.equals(actionId)) {
			return new AddAction();
		}
		return super.getAction(actionId);
	}
}
