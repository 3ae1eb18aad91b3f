package ro.dalvetec.db.g;

import ro.dalvetec.db.c.i;
import ro.dalvetec.db.f.NodeAction;
import ro.dalvetec.db.nxd.UrlOpener;

/**
 * {@link NodeAction} under the names the obfuscated nodes use: the action that opens a node in the editor through
 * <code>cxab</code>.
 */
public abstract class v extends NodeAction implements vb {

  protected final UrlOpener cxab = urlOpener;

  public v(i node, boolean readOnly) {
    super(node, readOnly);
  }

  public int otr() {
    return getOrder();
  }

  public String rtr() {
    return getTitle();
  }

  public String ptr() {
    return getName();
  }

  public String str() {
    return getIconId();
  }
}
