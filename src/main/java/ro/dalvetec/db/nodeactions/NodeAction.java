package ro.dalvetec.db.nodeactions;

import ro.dalvetec.db.model.DataSourceNode;
import ro.dalvetec.db.model.Session;
import ro.dalvetec.db.nxd.UrlOpener;

/**
 * The view action of a node: the subclass opens a URL through {@link #urlOpener}.
 */
public abstract class NodeAction implements DatabaseAction {

  protected final UrlOpener urlOpener;

  /**
   * @param node The node viewed.
   * @param readOnly Whether it is opened for reading only.
   */
  public NodeAction(DataSourceNode node, boolean readOnly) {
    // Read once, at construction. It is null when the session opens no URLs, so subclasses must
    // check it.
    this.urlOpener = node.<Session>getSession().getUrlOpener();
  }

  public int getOrder() {
    return 0;
  }

  /**
   * Title and name are both fixed to View.
   */
  public String getTitle() {
    return "View";
  }

  public String getName() {
    return "View";
  }

  public String getIconId() {
    return null;
  }
}
