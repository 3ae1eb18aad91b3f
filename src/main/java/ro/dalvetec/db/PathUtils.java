package ro.dalvetec.db;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;

import ro.dalvetec.basic.io.IOUtil;

/**
 * Paths, URLs and SQL names of the XML database sessions.
 */
public final class PathUtils {

  private PathUtils() {
  }

  /**
   * @param path A path of the session, e.g. <code>RESOURCE/public/doc.xml</code>.
   * @return Its editor URL, <code>nxd:/RESOURCE/public/doc.xml</code>.
   */
  public static URL createUrl(DBConnectionInfo info, String path) throws MalformedURLException {
    return DBUrlUtil.createURL(info, path);
  }

  /**
   * @param path The schema's scope and name: <code>true/ENCODED-SCHEMA-URL</code> for a local schema.
   * @param encode Whether the path is still to be encoded.
   * @return Its editor URL, <code>nxd:/SCHEMA/true/ENCODED-SCHEMA-URL</code>.
   */
  public static URL getSchemaUrl(DBConnectionInfo info, String path, boolean encode) throws MalformedURLException {
    return DBUrlUtil.createURL(info, "SCHEMA/" + (encode ? encodeName(path) : path));
  }

  /**
   * @return The name encoded as one segment of a URL path.
   */
  public static String encodeName(String name) {
    // Form encoding turns a space into '+' and '/' into "%2F", so the result stays one path
    // segment.
    return URLEncoder.encode(name, StandardCharsets.UTF_8);
  }

  /**
   * @return The path with '/' separators, no doubled.
   */
  public static String normalize(String path) {
    // Backslashes become '/' before runs are collapsed, so mixed separators merge too: "a\\/b//c"
    // gives "a/b/c".
    return path.replace('\\', '/').replaceAll("/{2,}", "/");
  }

  /**
   * @return The name between the database's identifier quotes (double quotes when it has none).
   */
  public static String quoteName(String name, DatabaseMetaData meta) throws SQLException {
    // Some drivers return a single space when identifiers cannot be quoted; isBlank treats that
    // like null and falls back to a double quote.
    String quote = meta.getIdentifierQuoteString();
    quote = quote == null || quote.isBlank() ? "\"" : quote;
    // A quote inside the name is doubled, so a"b becomes "a""b".
    return quote + name.replace(quote, quote + quote) + quote;
  }

  /**
   * @return The quoted, qualified name of a table, as SQL statements name it.
   */
  public static String resolveUpdateKey(String schema, String catalog, String table, int fetchMode) {
    // The output is always catalog, then schema, then table, whatever the argument order. With no
    // catalog, schema app and table T it gives "app"."T". An empty or null part and its dot are
    // left out.
    return (catalog == null || catalog.isEmpty() ? "" : quote(catalog) + ".")
        + (schema == null || schema.isEmpty() ? "" : quote(schema) + ".") + quote(table);
  }

  private static String quote(String name) {
    // This always uses double quotes, whatever the database's quote string.
    return '"' + name.replace("\"", "\"\"") + '"';
  }

  /**
   * @return The value of a column; character large objects are read as text.
   */
  public static Object readColumnValue(ResultSet rs, int index, int columnType) throws SQLException {
    Object value = rs.getObject(index);
    if (value instanceof Clob) {
      try {
        // The whole character stream is read into one string.
        return IOUtil.read(((Clob) value).getCharacterStream()).toString();
      } catch (IOException e) {
        // The I/O failure is wrapped so that callers handle only SQLException.
        throw new SQLException(e.getMessage(), e);
      }
    }
    return value instanceof SQLXML ? ((SQLXML) value).getString() : value;
  }
}
