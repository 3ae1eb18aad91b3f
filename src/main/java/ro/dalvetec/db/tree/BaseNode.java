package ro.dalvetec.db.tree;

import java.util.List;

import ro.dalvetec.db.actions.NodeAction;
import ro.dalvetec.db.common.DatabaseException;
import ro.dalvetec.db.common.DatabaseMessage;
import ro.dalvetec.i18n.MessageBundle;
import ro.dalvetec.i18n.MessageBundleProvider;

/**
 * A node of a JDBC database's tree.
 */
public abstract class BaseNode {

  protected static final MessageBundle messages = MessageBundleProvider.getMessageBundle();

  private final Session session;

  private BaseNode parent;

  public BaseNode(Session session) {
    this.session = session;
  }

  public Session getSession() {
    return session;
  }

  public BaseNode getParent() {
    return parent;
  }

  public void setParent(BaseNode parent) {
    this.parent = parent;
  }

  /**
   * @param tablesOnly <code>true</code> to list only the tables among the children.
   * @return The children.
   */
  public abstract List getInternalList(boolean tablesOnly) throws NodeException, DatabaseException;

  public abstract String getName();

  /**
   * @return The key of the node's icon, <code>null</code> for the default one.
   */
  public String getIconID() {
    return null;
  }

  /**
   * @param actionType The key of the action.
   * @return The node's action of that kind, <code>null</code> when it has none.
   */
  public NodeAction getAction(Class actionType) {
    return null;
  }

  public NodeAction getDoubleClickAction() {
    return null;
  }

  public boolean allowsChildren() {
    return true;
  }

  public void presentMessage(DatabaseMessage message) {
    session.presentMessage(message);
  }

  /**
   * @return The node's path from the root, e.g. <code>/SCOTT/XML Schemas Repository</code>.
   */
  public String getXPathExpression() {
    return (parent == null ? "" : parent.getXPathExpression()) + "/" + getName();
  }
}
