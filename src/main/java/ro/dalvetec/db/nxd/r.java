package ro.dalvetec.db.nxd;

import java.util.List;

/**
 * {@link ResourcePath} under the names the obfuscated sessions use: <code>b</code> the segments,
 * <code>b()</code> the resource's path, <code>d()</code> the locator.
 */
public class r extends ResourcePath {

  public final List b = segments;

  public r(String path) {
    super(path);
  }

  /**
   * @return The path as the obfuscated sessions take it.
   */
  public static r of(ResourcePath path) {
    if (path instanceof r) {
      return (r) path;
    }
    r result = new r(path.locator);
    result.segments.addAll(path.segments);
    result.name = path.name;
    return result;
  }

  public String b() {
    return getResourcePath();
  }

  public String d() {
    return locator;
  }
}
