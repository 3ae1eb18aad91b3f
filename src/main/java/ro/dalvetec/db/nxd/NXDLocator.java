package ro.dalvetec.db.nxd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The path of a resource in a native XML database, such as <code>db/a/x.xml</code>.
 */
public class NXDLocator {

  /**
   * The collections on the path, from the root: <code>[db, a]</code>.
   */
  public final List<String> pathTokens;

  private final String path;

  /**
   * @param path The path; a leading '/' is dropped.
   */
  public NXDLocator(String path) {
    // Only one leading '/' is dropped.
    this.path = path.startsWith("/") ? path.substring(1) : path;
    List<String> tokens = Arrays.asList(this.path.split("/"));
    // Keeps all tokens but the last. "/db/a/x.xml" gives path "db/a/x.xml", pathTokens [db, a] and
    // resource name x.xml. A path without '/' gives no tokens and an empty collection path.
    pathTokens = new ArrayList<>(tokens.subList(0, tokens.size() - 1));
  }

  public String getPath() {
    return path;
  }

  /**
   * @return The path from the root, with its leading '/'.
   */
  public String getFullPath() {
    return "/" + path;
  }

  /**
   * @return The last name on the path.
   */
  public String getResourceName() {
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /**
   * @return The path of the collection that holds the resource, without a leading '/': <code>db/a</code>.
   */
  public String getCollectionPath() {
    return String.join("/", pathTokens);
  }

  @Override
  public String toString() {
    return path;
  }
}
