package ro.dalvetec.db.actions;

import ro.dalvetec.db.model.DatabaseNode;
import ro.dalvetec.db.model.Session;
import ro.dalvetec.db.nxd.UrlOpener;

/**
 * The open action of a node: the subclass opens its URL through {@link #urlOpener}.
 */
public abstract class DefaultOpenAction implements OpenAction {

  protected final UrlOpener urlOpener;

  /**
   * @param node The node opened.
   * @param readOnly Whether it is opened for reading only.
   */
  public DefaultOpenAction(DatabaseNode node, boolean readOnly) {
    // The opener is taken from the node's session once, when the action is built.
    this.urlOpener = node.<Session>getSession().getUrlOpener();
  }

  /**
   * Not translated, unlike AbstractDbAction's label.
   */
  public String getDisplayName() {
    return "Open";
  }
}
