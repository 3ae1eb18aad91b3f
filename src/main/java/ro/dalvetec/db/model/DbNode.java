package ro.dalvetec.db.model;

import java.util.List;

import ro.dalvetec.db.actions.Action;
import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.core.DatabaseException;
import ro.dalvetec.db.tree.TreeNode;
import ro.dalvetec.i18n.MessageBundle;
import ro.dalvetec.i18n.MessageBundleProvider;

/**
 * A node of a session's tree: its name, its children and its actions.
 */
public abstract class DbNode implements TreeNode {

  protected static final MessageBundle messages = MessageBundleProvider.getMessageBundle();

  private final Session session;

  private DbNode parent;

  public DbNode(Session session) {
    this.session = session;
  }

  @Override
  public Session getSession() {
    return session;
  }

  public DbNode getParent() {
    return parent;
  }

  public void setParent(DbNode parent) {
    this.parent = parent;
  }

  public abstract String getName();

  /**
   * @return The key of the node's icon.
   */
  public abstract String getIconID();

  /**
   * @param refresh Whether the children are read again.
   * @return The children.
   */
  public abstract List getInternalList(boolean refresh) throws NodeException, DatabaseException;

  /**
   * @param type The key of the action.
   * @return The node's action of that key, <code>null</code> when it offers none.
   */
  public Action getAction(Class type) {
    return null;
  }

  /**
   * @return The action a double click performs, <code>null</code> for none.
   */
  public Action getDoubleClickAction() {
    return null;
  }

  public boolean allowsChildren() {
    return true;
  }

  public void presentMessage(DBMessage message) {
    session.presentMessage(message);
  }
}
