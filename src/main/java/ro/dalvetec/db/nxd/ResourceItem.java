package ro.dalvetec.db.nxd;

import java.util.List;

/**
 * A {@link DBFileName} under the names the XML database sessions use.
 */
public class ResourceItem extends DBFileName {

  /**
   * The segments before the last, the first naming the kind of object (e.g. <code>SCHEMA</code>).
   */
  public final List path = segments;

  /**
   * The last segment, empty when the path ends with '/'.
   */
  public final String name = location;

  /**
   * path and name take the references segments and location hold once super(urlPath) returns; a
   * later reassignment there is not seen.
   */
  public ResourceItem(String urlPath) {
    super(urlPath);
  }
}
