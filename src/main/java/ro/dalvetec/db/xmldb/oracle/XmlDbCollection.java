package ro.dalvetec.db.xmldb.oracle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.BLOB;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.db.actions.ActionType;
import ro.dalvetec.db.actions.CopyAction;
import ro.dalvetec.db.actions.DatabaseAction;
import ro.dalvetec.db.actions.MoveAction;
import ro.dalvetec.db.actions.OpenAction;
import ro.dalvetec.db.actions.RenameAction;
import ro.dalvetec.db.core.ConnectionException;
import ro.dalvetec.db.core.Message;
import ro.dalvetec.db.core.Selection;
import ro.dalvetec.db.model.DatabaseConnection;
import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.db.model.JdbcDatabaseConnection;
import ro.dalvetec.db.nxd.NativeXmlCollection;
import ro.dalvetec.db.nxd.XmlDbAction;
import ro.dalvetec.ui.UIContext;

/**
 * An Oracle XML DB collection
 */
public class XmlDbCollection extends NativeXmlCollection {

  /**
   * Query result set.
   */
  private ResultSet resultSet = null;

  /**
   * Log4j Logger variable
   */
  private static final Logger logger = LogManager.getLogger(XmlDbCollection.class.getName());

  /**
   *  The label of this collection.
   */
  private String path = "";

  /**
   * Collection name
   */
  private String name = "";

  /**
   * The label and the path are the same string; the name is only the last segment, so
   * "/home/a/docs" gives the name "docs".
   */
  public XmlDbCollection(DatabaseConnection manager, String path) {
    super(manager);
    this.path = path;
    setLabel(path);
    name = new File(path).getName();
  }

  public boolean promptCreateFolder() {
    String newFolderName = getDatabaseConnection().getDialogsProvider().showInputDialog(messages.getString("Enter_container_name"), null, null);
    if (newFolderName != null && isValidCollectionName(newFolderName)) {
      return createFolder(newFolderName);
    }
    return false;  
  }
  
  /**
   * Returns true only when the PL/SQL block reports TRUE; an existing folder shows a message and
   * returns false, and an SQL failure shows the driver message and returns false.
   */
  boolean createFolder(String newFolderName) {
    Connection c = ((JdbcDatabaseConnection)getDatabaseConnection()).getJdbcConnection();
    try {
      // The new folder is always a direct child of this collection, for example "/home/a" and "x"
      // give "/home/a/x".
      String dir = path + "/" + newFolderName;
      // the folder path is passed as a bind variable
      String sql = "declare\n"
        + "result varchar2(5);\n"
        + "folder_path varchar2(32767) := :1;\n"
        + "BEGIN\n"
        + "IF (NOT DBMS_XDB.existsResource(folder_path)) THEN\n"
        + "IF(DBMS_XDB.createFolder(folder_path)) THEN\n"
        + "result:='TRUE';\n"
        + "ELSE\n"
        + "result:='FALSE';\n"
        + "END IF;\n"
        + "ELSE\n"
        + "result:='EXIST';\n"
        + "END IF;\n"
        + ":2 := result;\n"
        + "END\n;";

      // The block writes one of these three words into the second bind; anything else, including
      // no value, counts as failure.
      final String FALSE = "FALSE";
      final String TRUE = "TRUE";
      final String EXIST = "EXIST";
      String existFolder = FALSE;
      // The callable statement is closed by try-with-resources even when execute or getString
      // throws.
      try (OracleCallableStatement ocs = (OracleCallableStatement) c.prepareCall(sql)) {
        ocs.setString(1, dir);
        ocs.registerOutParameter(2, java.sql.Types.VARCHAR);
        // execute returns false for a PL/SQL block with no result set, which is when the out
        // parameter is read; otherwise the result stays FALSE.
        if (!ocs.execute()) {
          existFolder = ocs.getString(2);
        }
      }      
      // The existence check runs inside the block, so the folder is never created twice and the
      // user is told by name.
      if(EXIST.equals(existFolder)) {
        presentMessage(new Message(2, messages.getString("Collection_already_exists") + ": " + newFolderName, null));
        return false;
      }      
      return (TRUE.equals(existFolder));
    } catch (SQLException e) {
      presentMessage(new Message(2, e.getMessage(), "Oracle XML DB"));
    }
    return false;
  }  
  

  /**
   * Import a file.
   * @param file the file to import
   * @return true if the database resource was created
   */
  private boolean importFile(File file) throws SQLException, IOException {
    // The BLOB lives for the session; it is freed only after the call succeeds, so an exception
    // before the free leaves it until the session ends.
    Connection c = ((JdbcDatabaseConnection)getDatabaseConnection()).getJdbcConnection();
    //creating a temporary BLOB
    BLOB blb = BLOB.createTemporary(c, false, BLOB.DURATION_SESSION);
    //loading file content into the BLOB
    try (InputStream is = new FileInputStream(file)) {
      int iRead = 0;
      try (OutputStream os = blb.getBinaryOutputStream()) {
        // Copies one byte per call; the output stream is closed before the statement uses the BLOB
        // so all bytes are written.
        while ((iRead = is.read()) != -1) {
          os.write(iRead);
        }
      } 
    }
    //creating a database resource using DBMS_XDB.createResource function
    String dir = path + "/" + file.getName();
    // createResource takes the target path, the content and a character set id of 0; the block
    // turns its boolean into the text TRUE or FALSE because a PL/SQL boolean cannot be bound over
    // JDBC.
    String sql = "declare\n"
      + "result varchar2(5);\n"
      + "BEGIN\n"
      + "IF(DBMS_XDB.createResource(:1,:2,0)) THEN\n"
      + "result:='TRUE';\n"
      + "ELSE\n"
      + "result:='FALSE';\n"
      + "END IF;\n"
      + ":3 := result;\n"
      + "END\n;";

    final String FALSE = "FALSE";
    final String TRUE = "TRUE";
    String resultCreate = FALSE;
    try (OracleCallableStatement ocs = (OracleCallableStatement) c.prepareCall(sql)) {
      ocs.registerOutParameter(3, java.sql.Types.VARCHAR);
      ocs.setString(1, dir);
      ocs.setBLOB(2, blb);
      if (!ocs.execute()) {
        resultCreate = ocs.getString(3);
      }            
    } 
    //freeing BLOB reference
    blb.freeTemporary();
    // A FALSE from the database, such as an existing resource, is not an exception, so the caller
    // sees only the returned flag.
    return (TRUE.equals(resultCreate));
  }

  /**
   * Returns true if at least one file was created by importFile, even when others failed; a file
   * the database did not create is reported with the failed ones.
   */
  @Override
  public boolean importFiles() {
    File[] files = getDatabaseConnection().getDialogsProvider().chooseFiles(0);
    // A cancelled chooser or an empty selection imports nothing.
    if (files == null || files.length < 1) {
      return false;
    }

    boolean importSuccess = false;
    StringBuffer failedFiles = new StringBuffer();
    for (int i = 0; i < files.length; i++) {
      try {
        if (importFile(files[i])) {
          importSuccess = true;
        } else {
          failedFiles.append("\nCould not add file " + files[i].getAbsolutePath() + "\n");
        }
      } catch (Exception e) {
        if (logger.isDebugEnabled()) {
          logger.debug(e, e);
        }
        // Failures are collected and shown together in one message after the loop, so one bad file
        // does not stop the rest.
        failedFiles.append("\nCould not add file " + files[i].getAbsolutePath() + ":\n" + e.getMessage());
        failedFiles.append("\n");
      }
    }
    if (failedFiles.length() > 0) {
      presentMessage(new Message(2, failedFiles.toString(), messages.getString("Import_files")));
    }
    return importSuccess;
  }

  @Override
  public void deleteCollection() throws DatabaseException {
    try {
      Connection c = ((JdbcDatabaseConnection)getDatabaseConnection()).getJdbcConnection();
      XmlResourceUtil.deleteResource(c, path);
    } catch (SQLException e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e, e);
      }
      throw new DatabaseException(e, this);
    }
  }


  /** 
   * Collections cannot be moved.
   */
  @Override
  public String getDestination(Selection selection, UIContext context) {
    return null;
  }

  /** 
   * Collections cannot be copied.
   */
  @Override
  public String getCopyTarget(Selection selection, UIContext context) {
    return null;
  }

  @Override
  public boolean canMove() {
    return false;
  }

  /**
   * Get the name of the collection
   * @return the collection name
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * Queries for the children of this collection.
   * @param filter the children filter
   */
  @Override
  public void queryChildren(String filter) throws DatabaseException, ConnectionException {
    // The statement is not closed here because the open result set is read later by hasNextChild
    // and nextChild; hasNextChild closes it after the last child.
    checkRawConnection(rawConnection);
    try {
      Connection c = ((JdbcDatabaseConnection)getDatabaseConnection()).getJdbcConnection();
      final String sqlRaw = "select path, extractValue(res,'/Resource/@Container'), extractValue(res,'/Resource/ContentType') from path_view p where "
        + "under_path(res, 1,?, 1) > 0 ";
      PreparedStatement statement = c.prepareStatement(sqlRaw);
      statement.setString(1, path);
      resultSet = statement.executeQuery();
    } catch (SQLException e) {
      throw new DatabaseException(e, this);
    }
  }

  /**
   * checks if there are still children not examined
   * @return true if there are children remaining for examination
   */
  @Override
  public boolean hasNextChild() {
    boolean hasNextChild = false;
    try {
      // Advances the cursor; it must be called before each nextChild, and before queryChildren it
      // returns false.
      hasNextChild = (resultSet != null && resultSet.next());
      if (!hasNextChild && resultSet != null) {
        resultSet.getStatement().close();
      }
    } catch (SQLException ex) {
      if (logger.isDebugEnabled()) {
        logger.debug("SQL Exeption: " + ex.getMessage());
      }
    }
    return hasNextChild;
  }

  /**
   * fetches the next examined child from the result
   * @return the following child
   */
  @Override
  public Object nextChild() throws DatabaseException {
    try {
      // Columns follow the select order: 1 path, 2 the Container flag, 3 the content type.
      String isCollection = resultSet.getString(2);
      boolean b = "true".equalsIgnoreCase(isCollection);
      String contenretType = resultSet.getString(3);
      // Only the exact content type text/xml, in any case, is marked as XML; other XML types count
      // as binary.
      boolean xml = "text/xml".equalsIgnoreCase(contenretType);
      String childPath = resultSet.getString(1);
      if (b) {
        XmlDbCollection collection = new XmlDbCollection(getDatabaseConnection(), childPath);
        collection.setParent(this);
        return collection;
      } else {
        XmlDbResource resource = new XmlDbResource(getDatabaseConnection(), path, childPath, xml);
        resource.setParent(this);
        return resource;
      }
    } catch (SQLException ex) {
      throw new DatabaseException(ex, this);
    }
  }

  /**
   *Get the action implemented by a specific database context.
   *@param key the key that identifies the searched action.
   *@return the action, or null if it is not available
   */
  @Override
  public DatabaseAction getAction(Class key) {    
    // Move, copy, rename and open fall through to return null, so these actions are disabled for
    // collections.
    if (MoveAction.class.equals(key)
        || CopyAction.class.equals(key)
        || RenameAction.class.equals(key)
        || OpenAction.class.equals(key)){      
    } else if (ActionType.class.equals(key)) {
      return new XmlDbAction(this);
    } else {
      return super.getAction(key);
    }
    return null;
  }

  /**
   * Get the properties for the collection.
   */
  @Override
  public Map getProperties() {
    Connection c = ((JdbcDatabaseConnection)getDatabaseConnection()).getJdbcConnection();
    return XmlResourceUtil.getResourceProperties(c, path);
  }
}
