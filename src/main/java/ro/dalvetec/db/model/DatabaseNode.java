package ro.dalvetec.db.model;

import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.actions.Action;
import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.exceptions.DBConnectorException;
import ro.dalvetec.i18n.MessageBundle;
import ro.dalvetec.i18n.MessageBundleProvider;

/**
 * A node of a database's tree: its name, its children, and the actions offered on it by key.
 */
public abstract class DatabaseNode {

  protected static final MessageBundle messages = MessageBundleProvider.getMessageBundle();

  private final Session session;

  private DatabaseNode parent;

  public DatabaseNode(Session session) {
    this.session = session;
  }

  public Session getSession() {
    return session;
  }

  public DatabaseNode getParent() {
    return parent;
  }

  public void setParent(DatabaseNode parent) {
    this.parent = parent;
  }

  public abstract String getName();

  public String getIconID() {
    return null;
  }

  public void presentMessage(DBMessage message) {
    session.presentMessage(message);
  }

  /**
   * @param refresh Whether the children are read again.
   * @return The children.
   */
  public List getInternalList(boolean refresh) throws DBConnectorException {
    return new ArrayList();
  }

  public boolean allowsChildren() {
    return true;
  }

  /**
   * @param type The key of the action.
   * @return The node's action of that key, <code>null</code> when it offers none.
   */
  public Action getAction(Class type) {
    return null;
  }

  public Action getDoubleClickAction() {
    return null;
  }

  /**
   * @return The node's place among its siblings.
   */
  protected int getOrder() {
    return 0;
  }
}
