package ro.dalvetec.db.nxd;

import java.util.List;
import java.util.Observable;

import ro.dalvetec.db.action.NodeAction;
import ro.dalvetec.db.core.OperationException;
import ro.dalvetec.db.core.QueryContext;
import ro.dalvetec.db.model.DatabaseController;
import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.db.model.TreeItem;
import ro.dalvetec.i18n.MessageBundle;
import ro.dalvetec.i18n.MessageBundleProvider;
import ro.dalvetec.ui.UIContext;

/**
 * A node of a database tree whose observers are told when it changes.
 */
public abstract class AbstractNode extends Observable implements TreeItem {

  /**
   * Shared by all nodes: one bundle holds the program's texts.
   */
  protected static final MessageBundle messages = MessageBundleProvider.getMessageBundle();

  /**
   * The icon's key.
   */
  protected String iconId;

  /**
   * Set once, and nodes reach the dialogs, messages and settings through it.
   */
  private final DatabaseController controller;

  private AbstractNode parent;

  private String nodeId;

  public AbstractNode(DatabaseController controller) {
    this.controller = controller;
  }

  public DatabaseController getController() {
    return controller;
  }

  public AbstractNode getParent() {
    return parent;
  }

  public void setParent(AbstractNode parent) {
    this.parent = parent;
  }

  /**
   * @return The node's identifier, unique in the tree; the name by default.
   */
  public String getNodeId() {
    // Falls back to the name on each call, so with no id set, the id changes whenever the name
    // does.
    return nodeId != null ? nodeId : getName();
  }

  public void setNodeId(String nodeId) {
    this.nodeId = nodeId;
  }

  public String getIconID(boolean hasChildren) {
    return iconId;
  }

  /**
   * Tells the observers that an item changed.
   */
  protected void itemChanged(TreeItem item) {
    // Must come first, because Observable notifies nobody unless the node is marked changed.
    setChanged();
    // Observers receive the changed item as the argument, and notifying clears the changed mark.
    notifyObservers(item);
  }

  /**
   * @param actionClass The key of the action.
   * @return The node's action of that key, <code>null</code> when it offers none.
   */
  public NodeAction getAction(Class actionClass) {
    return null;
  }

  public abstract boolean isEditable();

  public abstract boolean isRemovable();

  public abstract String createResource(QueryContext queryContext, UIContext uiContext)
      throws DatabaseException, OperationException;

  public abstract String createCollection(QueryContext queryContext, UIContext uiContext)
      throws DatabaseException, OperationException;

  public abstract void deleteItem() throws DatabaseException;

  public abstract String getTooltip();

  /**
   * @return The node's children.
   */
  public abstract List getInternalList(boolean forceLoad) throws DatabaseException, OperationException;
}
