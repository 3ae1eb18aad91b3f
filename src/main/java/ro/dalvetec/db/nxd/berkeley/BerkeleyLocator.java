package ro.dalvetec.db.nxd.berkeley;

import java.util.List;

import ro.dalvetec.db.nxd.NXDLocator;

/**
 * The path of a document in a Berkeley DB XML environment: the containers on the path and the document's
 * name, which the session may set.
 */
public class BerkeleyLocator extends NXDLocator {

  /**
   * The containers on the path; the first holds the resource.
   */
  public List containers;

  /**
   * The document's name.
   */
  public String documentName;

  public BerkeleyLocator(String path) {
    super(path);
    // The base class's path tokens are the starting value; createNXDLocator replaces them with a
    // single entry when the path holds a slash.
    containers = pathTokens;
    documentName = getResourceName();
  }
}
