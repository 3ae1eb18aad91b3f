package ro.dalvetec.db.nxd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ro.dalvetec.db.actions.DatabaseAction;
import ro.dalvetec.db.actions.DeleteAction;
import ro.dalvetec.db.actions.MoveAction;
import ro.dalvetec.db.actions.RenameAction;
import ro.dalvetec.db.core.Selection;
import ro.dalvetec.db.model.DatabaseConnection;
import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.db.model.DatabaseNode;
import ro.dalvetec.ui.UIContext;

/**
 * A file of an XML database's repository; its actions are those of the file commands.
 */
public abstract class NativeXmlResource extends DatabaseNode {

  private final ResourcePath resourcePath;

  public NativeXmlResource(DatabaseConnection manager, ResourcePath resourcePath) {
    super(manager);
    this.resourcePath = resourcePath;
  }

  public DatabaseConnection getDatabaseConnection() {
    return (DatabaseConnection) getSession();
  }

  public ResourcePath getResourcePath() {
    return resourcePath;
  }

  /**
   * @return Whether a name typed by the user can name a file: not empty, no '/'.
   */
  public boolean isValidResourceName(String name) {
    return name != null && !name.trim().isEmpty() && name.indexOf('/') < 0;
  }

  @Override
  public boolean allowsChildren() {
    // A file is a leaf: it allows no children, lists none and counts 0.
    return false;
  }

  @Override
  public List getInternalList(boolean refresh) {
    return new ArrayList();
  }

  public int getChildCount() {
    return 0;
  }

  public abstract void deleteResource() throws DatabaseException;

  /**
   * Asks for a new name and renames the file.
   *
   * @return Whether it was renamed.
   */
  protected abstract boolean renameResource();

  /**
   * Moves the file to the selected or entered destination.
   *
   * @return The destination, <code>null</code> when the file was not moved.
   */
  public abstract String getDestination(Selection selection, UIContext context);

  /**
   * Copies the file to the selected or entered destination.
   *
   * @return The destination, <code>null</code> when the file was not copied.
   */
  public abstract String getCopyTarget(Selection selection, UIContext context);

  /**
   * @return The file's properties by name.
   */
  public abstract Map getProperties();

  public String getTooltip() {
    return resourcePath.locator;
  }

  /**
   * @param xmlError Whether the error is in the file's XML.
   * @return Whether the error is shown on this file.
   */
  public boolean canHandleError(Object error, boolean xmlError) {
    // Every error is shown on this file unless a subclass decides otherwise.
    return true;
  }

  public String getIconID() {
    return "resource";
  }

  /**
   * @return The file commands: delete, rename, move, show the properties.
   */
  @Override
  public DatabaseAction getAction(Class type) {
    // "Deleted." is returned only when deleteResource returns without throwing.
    if (DeleteAction.class.equals(type)) {
      return () -> {
        deleteResource();
        return "Deleted.";
      };
    } else if (RenameAction.class.equals(type)) {
      // Returns whether the file was renamed.
      return this::renameResource;
    } else if (MoveAction.class.equals(type)) {
      // The move runs with no selection and no context, so getDestination must accept null for
      // both.
      return () -> getDestination(null, null);
    }
    // There is no copy command here. DatabaseAction itself gives the properties, and any other
    // type gets null.
    return DatabaseAction.class.equals(type) ? this::getProperties : null;
  }
}
