package ro.dalvetec.db.nxd;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ro.dalvetec.db.actions.Action;
import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.exceptions.DBConnectorException;
import ro.dalvetec.find.FoundItem;
import ro.dalvetec.i18n.MessageBundle;
import ro.dalvetec.i18n.MessageBundleProvider;

/**
 * A node of a native XML database's tree.
 */
public abstract class NXDNode implements FoundItem {

  protected static final MessageBundle messages = MessageBundleProvider.getMessageBundle();

  /**
   * The localised texts, for the nodes that read them through a class.
   */
  protected static final class Messages {

    private Messages() {
    }

    public static String getString(String key) {
      return messages.getString(key);
    }
  }

  /**
   * Where the node stands, <code>null</code> for a collection.
   */
  protected final NXDLocator location;

  private NXDSession session;

  private NXDCollectionNode parent;

  private String path;

  public NXDNode(NXDSession session, NXDLocator locator) {
    this.session = session;
    this.location = locator;
  }

  public NXDSession getSession() {
    return session;
  }

  public void setSession(NXDSession session) {
    this.session = session;
  }

  public NXDLocator getLocator() {
    return location;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public NXDCollectionNode getParent() {
    return parent;
  }

  public void setParent(NXDCollectionNode parent) {
    this.parent = parent;
  }

  public abstract String getName();

  /**
   * The path wins once setPath has been called; before that, the name is shown.
   */
  public String getTooltip() {
    return path != null ? path : getName();
  }

  public void presentMessage(DBMessage message) {
    // Goes to the current session, which setSession can replace.
    session.presentMessage(message);
  }

  /**
   * @return Whether a name typed by the user can name a node: not empty, no '/'.
   */
  public boolean isValidName(String name) {
    return name != null && !name.trim().isEmpty() && name.indexOf('/') < 0;
  }

  /**
   * @param type The key of the action.
   * @return The node's action of that key, <code>null</code> when it offers none.
   */
  public Action getAction(Class type) {
    return null;
  }

  /**
   * @return Whether an item can be dropped on the node.
   */
  public boolean acceptsChild(Object item, boolean copy) {
    // Every drop is accepted unless a subclass refuses it.
    return true;
  }

  public boolean acceptsAdapter(Object adapter, boolean exist) {
    // exist is passed on as the copy argument.
    return acceptsChild(adapter, exist);
  }

  /**
   * @return The node's children; a resource has none.
   */
  public List getInternalList(boolean deep) throws DBConnectorException {
    // A new empty list on each call; nodes with children override this.
    return new ArrayList();
  }

  /**
   * Checks the node's lock before it is opened for editing; the base has no locks.
   */
  public void lock(URL url) throws ResourceLockedException, IOException {
  }

  /**
   * @return The node's properties by name.
   */
  public Map getProperties() {
    return new LinkedHashMap();
  }
}
