package ro.dalvetec.db.nxd;

import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.basic.util.URLUtil;

/**
 * The path of a database object, taken apart: its folders and its last part.
 */
public class DBFileName {

  /**
   * The decoded segments before the last, e.g. <code>SCHEMA</code>, the schema, the XML schema's name.
   */
  public final List segments = new ArrayList();

  /**
   * The decoded last segment, e.g. a schema document's location.
   */
  public final String location;

  /**
   * @param path An encoded path, e.g. <code>/SCHEMA/S/N/main.xsd</code>.
   */
  public DBFileName(String path) {
    // Leading slashes are dropped and trailing empty parts are kept. "/SCHEMA/S/N/main.xsd" gives
    // segments [SCHEMA, S, N] and location main.xsd; a path ending in '/' gives an empty location.
    String[] parts = path.replaceFirst("^/+", "").split("/", -1);
    for (int i = 0; i < parts.length - 1; i++) {
      segments.add(URLUtil.uncorrect(parts[i]));
    }
    location = URLUtil.uncorrect(parts[parts.length - 1]);
  }
}
