package ro.dalvetec.db.nxd;

import java.net.URL;

import ro.dalvetec.db.actions.DatabaseAction;
import ro.dalvetec.db.model.DatabaseNode;
import ro.dalvetec.db.model.Session;

/**
 * The generic action of an XML database node: a resource is opened in the editor, a folder lists its children.
 */
public class XmlDbAction implements DatabaseAction {

  private final DatabaseNode node;

  public XmlDbAction(DatabaseNode node) {
    this.node = node;
  }

  /**
   * @return The resource's URL, or the folder's children.
   */
  public Object perform() throws Exception {
    // A resource opens in the editor as text/xml and its URL is returned; any other node returns
    // its filtered children.
    if (node instanceof NativeXmlResource) {
      NativeXmlResource resource = (NativeXmlResource) node;
      // The session must be an XmlSession, or this cast throws ClassCastException.
      URL url = ((XmlSession) node.getSession()).createResourceURL(resource.getResourcePath());
      node.<Session>getSession().getUrlOpener().open(url, "text/xml");
      return url;
    }
    return node.getInternalList(true);
  }
}
