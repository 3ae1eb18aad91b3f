package ro.dalvetec.db.nxd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ro.dalvetec.basic.util.URLUtil;

/**
 * A database object named by the path of its URL: the decoded segments before the last, and the last.
 */
public class ResourceItem {

  /**
   * The segments before the last, the first naming the kind of object (e.g. <code>SCHEMA</code>).
   */
  public final List path = new ArrayList();

  /**
   * The last segment, empty when the path ends with '/'.
   */
  public final String name;

  /**
   * @param urlPath The path, e.g. <code>/SCHEMA/db/dbo/orders/urn%3Ax</code>.
   */
  public ResourceItem(String urlPath) {
    String[] segments = urlPath.replaceFirst("^/+", "").split("/", -1);
    Arrays.stream(segments).map(URLUtil::uncorrect).forEach(path::add);
    name = (String) path.remove(path.size() - 1);
  }
}
