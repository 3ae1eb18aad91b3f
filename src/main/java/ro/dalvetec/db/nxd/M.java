package ro.dalvetec.db.nxd;

import java.util.List;

/**
 * An {@link NXDLocator} in the form the Berkeley DB XML session writes it: the containers on the path and the
 * resource's name, which the session may set.
 */
public class M extends NXDLocator {

  /**
   * The containers on the path; the first holds the resource.
   */
  public List containers;

  /**
   * The resource's name.
   */
  public String documentName;

  public M(String path) {
    super(path);
    containers = pathTokens;
    documentName = getResourceName();
  }
}
