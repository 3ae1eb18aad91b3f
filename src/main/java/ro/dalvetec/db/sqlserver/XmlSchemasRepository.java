/*
 * Tree node placed under a database schema that lists the schema's XML schema collections and
 * registers new ones. getInternalList asks the session's getXmlSchemas for the database and schema
 * given at construction, then wraps each result in an XmlSchemaFolder parented to this node.
 * getAction returns a RegisterAction for NodeAction requests. Its perform asks the dialogs
 * provider for registration details and passes them to registerSchema. registerSchema sends one
 * batch that switches to the database, creates the collection from the chosen files, and switches
 * back to the previous database.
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

import ro.dalvetec.basic.util.Equaler;
import ro.dalvetec.db.DbUtil;
import ro.dalvetec.db.actions.DBAction;
import ro.dalvetec.db.actions.NodeAction;
import ro.dalvetec.db.core.DBException;
import ro.dalvetec.db.core.ErrorMessage;
import ro.dalvetec.db.nxd.SchemaRegistrationInfo;
import ro.dalvetec.db.tree.AbstractNode;
import ro.dalvetec.db.tree.JdbcSession;
import ro.dalvetec.db.tree.NodeException;
import ro.dalvetec.db.tree.TreeNode;

/**
 * XML Schemas Repository node.
 * 
 * 
 *
 */
public class XmlSchemasRepository extends AbstractNode {

  /**
   * Database name.
   */
  private String database = null;

  /**
   * The schema.
   */
  private String schema = null;
  /**
   * XML schema repository name.
   */
  private static final String REPOSITORY_NAME = "XML Schemas Repository";
  
  /**
   * The register action.
   * 
   *
   */
  private class RegisterAction implements DBAction {
  
    @Override
    public int getType() {
      return 6;
    }

    @Override
    public String getDisplayName() {
      return messages.getString("Register") + "...";
    }

    @Override
    public String getCommandName() {
      return "Register";
    }

    @Override
    public String getDescription() {
      return null;
    }

    @Override
    public boolean perform() {
      try {
        // A null answer means the dialog was cancelled, so perform returns false without touching
        // the database.
        SchemaRegistrationInfo r = getSession().getDialogsProvider().askSchemaRegistration();
        if (r != null) {
          registerSchema(r);
          return true;
        }
      } catch (Exception ex) {
        // Any failure, including SQL or file errors from registerSchema, is shown to the user
        // under the action's display name instead of being thrown. perform then returns false.
        presentMessage(new ErrorMessage(ex, getDisplayName()));
      }
      return false;
    }
    
  }
  
  /**
   * 
   * @param parent Parent node.
   */
  public XmlSchemasRepository(TreeNode parent, String databaseName, String schemaName) {
    super(parent);
    database = databaseName;
    // Trim the schema name because the method getSchemas return the name trimmed
    schema = schemaName.trim();
  }  
    
  @Override
  public String getIconID() {
    return "xmlSchemasRepo";
  }

  /**
   * 
   * 
   *   
   * @return A list of <code>XmlSchemaNode</code>s.
   * @throws NodeException
   * @throws DBException
   */
  public List getInternalList(boolean recursive) throws NodeException, DBException {
    SQLServerSession session = (SQLServerSession) getSession();
    List resultList = new ArrayList();
    try {
      //Get all XML schemas.
      List schemas = session.getXmlSchemas(database, schema);
      Iterator i = schemas.iterator();
      while (i.hasNext()) {
        // Each folder gets this node's database name so its children can query that database
        // rather than the connection's current one.
        XmlSchemaFolder collectionFolder= new XmlSchemaFolder(getSession(), (ro.dalvetec.db.nxd.XmlSchemaInfo)i.next(), database);
        collectionFolder.setParent(this);
        resultList.add(collectionFolder);                    
      }  
    } catch (SQLException e) {
      // Query failures reach the tree as a NodeException that carries this node.
      throw new NodeException(e, this);
    }
    return resultList;
  }
  
  protected int getLimit() {
    return -1;
  }

  /**
   * Register the XML Schema file. 
   * 
   * @param r The XML Schema properties.
   * 
   * @throws SQLException
   * @throws IOException
   */
  void registerSchema(SchemaRegistrationInfo r) throws SQLException, IOException {
    JdbcSession session =
        (JdbcSession) getSession();
    Connection con = session.getJdbcConnection();
    // Reads the connection's current database so the batch can switch back to it. If no row is
    // returned, the value stays null and no switch-back is added.
    String currentDatabase = null;
    try(Statement st = con.createStatement()) {
      try (ResultSet rs = st.executeQuery("select db_name()")) {        
        if(rs.next()) {
          currentDatabase = rs.getString(1);
        }
      }
    }
    StringBuilder stmt = new StringBuilder();
    // For database Sales, schema dbo and name Orders, the text becomes USE Sales; CREATE XML
    // SCHEMA COLLECTION dbo.Orders AS ?; with each of the three names quoted by the connection's
    // quoting rules. The schema content is always bound as parameter 1.
    stmt.append("USE ").append(DbUtil.quoteIdentifier(database, con.getMetaData()));
    stmt.append("; ");
    stmt.append("CREATE XML SCHEMA COLLECTION ").append(DbUtil.quoteIdentifier(schema, con.getMetaData())).append('.');
    stmt.append(DbUtil.quoteIdentifier(r.getName(), con.getMetaData()));
    stmt.append(" AS ?;");
    // The trailing USE is added only when the starting database differs from the target. This
    // leaves the connection in the database it was in before.
    if(currentDatabase != null && !Equaler.verifyEquals(currentDatabase, database)) {
      // Return to the current database
      stmt.append(" USE ").append(DbUtil.quoteIdentifier(currentDatabase, con.getMetaData()));
      stmt.append(";");
    }
    try(PreparedStatement ps = con.prepareStatement(stmt.toString())) {
      List files = r.getFiles();
      if(files.size() == 1) {
        // A single file is sent as raw bytes, with the length taken from the file channel size.
        try (FileInputStream fis = new FileInputStream((String) files.get(0))) {
          try (BufferedInputStream bis = new BufferedInputStream(fis)) {
            // The statement executes while the stream is open: a driver may read it only then.
            ps.setBinaryStream(1, bis, (int) fis.getChannel().size());
            ps.executeUpdate();
          }
        }
      } else {
        // With several files, their texts are joined in list order into one string. An empty file
        // list binds an empty string.
        StringBuilder sb = new StringBuilder();
        for (Iterator it = files.iterator(); it
            .hasNext();) {
          String fileName = (String) it.next();
          sb.append(DbUtil.readFileContent(fileName));
        }
        ps.setString(1, sb.toString());
        ps.executeUpdate();
      }
    }
  }
  
  @Override
  public DBAction getAction(Class actionType) {
    // Only NodeAction requests get the register action, as a new instance on each call. All other
    // types go to the superclass.
    if (NodeAction.class.equals(actionType) ) {
      return new RegisterAction();
    }
    return super.getAction(actionType);
  }

  @Override
  public String getName() {
    // The label is the same for every database and schema.
    return REPOSITORY_NAME;
  }
}
