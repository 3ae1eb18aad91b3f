package ro.dalvetec.db.nxd;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ro.dalvetec.db.actions.CreateAction;
import ro.dalvetec.db.actions.DatabaseAction;
import ro.dalvetec.db.actions.DeleteAction;
import ro.dalvetec.db.actions.UploadAction;
import ro.dalvetec.db.model.JdbcSession;
import ro.dalvetec.db.core.ConnectionException;
import ro.dalvetec.db.core.Selection;
import ro.dalvetec.db.model.DatabaseConnection;
import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.db.model.DatabaseNode;
import ro.dalvetec.ui.UIContext;

/**
 * A folder of an XML database's repository. Its children are read by {@link #queryChildren(String)}, then
 * {@link #hasNextChild()} and {@link #nextChild()}; its actions are those of the folder commands.
 */
public abstract class NativeXmlCollection extends DatabaseNode {

  /**
   * The session's connection, checked before the children are read.
   */
  protected Object rawConnection;

  private String label;

  public NativeXmlCollection(DatabaseConnection manager) {
    super(manager);
    // Only a JdbcSession supplies a connection; for any other manager this stays null.
    rawConnection = manager instanceof JdbcSession ? ((JdbcSession) manager).getJdbcConnection()
        : null;
  }

  public DatabaseConnection getDatabaseConnection() {
    return (DatabaseConnection) getSession();
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * @throws ConnectionException When there is no connection.
   */
  public void checkRawConnection(Object connection) throws DatabaseException, ConnectionException {
    // Only null is refused; any other object passes.
    if (connection == null) {
      throw new ConnectionException("Not connected", null);
    }
  }

  /**
   * @return Whether a name typed by the user can name a folder: not empty, no '/'.
   */
  public boolean isValidCollectionName(String name) {
    // Same rule as NXDNode.isValidName: a name of only spaces, or one holding '/', is refused.
    return name != null && !name.trim().isEmpty() && name.indexOf('/') < 0;
  }

  @Override
  public List getInternalList(boolean refresh) throws DatabaseException, ConnectionException {
    // The query must run before hasNextChild. The children are read to the end, in the order
    // nextChild yields them.
    queryChildren(null);
    List children = new ArrayList();
    while (hasNextChild()) {
      children.add(nextChild());
    }
    return children;
  }

  public abstract void queryChildren(String filter) throws DatabaseException, ConnectionException;

  public abstract boolean hasNextChild();

  public abstract Object nextChild() throws DatabaseException;

  /**
   * Asks for a name and creates the folder.
   *
   * @return Whether it was created.
   */
  public boolean promptCreateFolder() {
    // By default nothing is created, so the create action reports false.
    return false;
  }

  /**
   * Asks for local files and stores them in the folder.
   *
   * @return Whether any was stored.
   */
  public boolean importFiles() {
    // By default nothing is stored, so the upload action reports false.
    return false;
  }

  public abstract void deleteCollection() throws DatabaseException;

  /**
   * Moves the folder to the selected or entered destination.
   *
   * @return The destination, <code>null</code> when the folder was not moved.
   */
  public String getDestination(Selection selection, UIContext context) {
    // Null by default: the folder is not moved.
    return null;
  }

  /**
   * Copies the folder to the selected or entered destination.
   *
   * @return The destination, <code>null</code> when the folder was not copied.
   */
  public String getCopyTarget(Selection selection, UIContext context) {
    return null;
  }

  public boolean canMove() {
    // Every folder can be moved unless a subclass says otherwise.
    return true;
  }

  /**
   * @return The folder's properties by name.
   */
  public Map getProperties() {
    return new LinkedHashMap();
  }

  protected int getPriority() {
    return 0;
  }

  public String getIconID() {
    return "collection";
  }

  /**
   * @return The folder commands: create a folder, import files, delete, show the properties.
   */
  @Override
  public DatabaseAction getAction(Class type) {
    // Each type maps to one folder command. DatabaseAction itself gives the properties, and any
    // other type gets null.
    if (CreateAction.class.equals(type)) {
      return this::promptCreateFolder;
    } else if (UploadAction.class.equals(type)) {
      return this::importFiles;
    } else if (DeleteAction.class.equals(type)) {
      return () -> {
        deleteCollection();
        return "Deleted.";
      };
    }
    return DatabaseAction.class.equals(type) ? this::getProperties : null;
  }
}
