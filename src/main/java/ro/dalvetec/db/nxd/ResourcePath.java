package ro.dalvetec.db.nxd;

import java.util.ArrayList;
import java.util.List;

/**
 * The path of a resource as its session reads and writes it: the source (<code>RESOURCE</code>,
 * <code>SCHEMA</code>) and the folders in {@link #segments}, the last name in {@link #name}, and the path as
 * given in {@link #locator}.
 */
public class ResourcePath extends NXDLocator {

  public List segments = new ArrayList();

  public String locator;

  public String name;

  public ResourcePath(String path) {
    super(path);
    // locator keeps the path as given; toResourcePath in XmlSession replaces it with the decoded
    // name for schemas.
    locator = path;
    name = getResourceName();
  }

  /**
   * @return The segments and the name, '/'-separated: <code>RESOURCE/public/a/doc.xml</code>.
   */
  public String getResourcePath() {
    StringBuilder path = new StringBuilder();
    for (Object segment : segments) {
      // Each segment gets a trailing '/', so with no segments the result is the bare name.
      path.append(segment).append('/');
    }
    return path.append(name).toString();
  }

  @Override
  public String toString() {
    return getResourcePath();
  }
}
