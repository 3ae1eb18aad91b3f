package ro.dalvetec.db;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.db.nxd.NXDURLConnection;
import ro.dalvetec.db.nxd.NxdSession;
import ro.dalvetec.db.nxd.ResourceItem;
import ro.dalvetec.xml.encoding.EncodingSupport;

/**
 * SQL names and the editor's URLs of database objects, under the names the code of
 * <code>ro.dalvetec.db.nxd.oracle</code>, <code>ro.dalvetec.db.sqlserver</code>,
 * <code>ro.dalvetec.db.xmlschema.sqlserver</code> and <code>ro.dalvetec.db.xsr.db2</code> uses.
 */
public final class DbUtil {

  private DbUtil() {
  }

  /**
   * Quotes an SQL identifier.
   */
  public static String quoteName(String name, DatabaseMetaData metaData) throws SQLException {
    // Same as quoteIdentifier.
    return DBUtil.quoteIdentifier(name, metaData);
  }

  /**
   * @return One path segment, percent-encoded ('/' too).
   */
  public static String encode(String segment) {
    return URLUtil.correct(segment, false);
  }

  /**
   * The editor's URL of a database object, read through the session of the connection.
   *
   * @param info The connection.
   * @param path The encoded path, e.g. <code>schema/name/location</code>.
   * @param resource <code>false</code> for an object of the XML schema repository (path under <code>SCHEMA</code>).
   */
  public static URL resolveUrl(DBConnectionInfo info, String path, boolean resource) throws MalformedURLException {
    // The session is looked up only when the stream is read, not when the URL is made. A URL
    // therefore outlives a closed session and fails on reading with FileNotFoundException.
    return new URL(NXDURLConnection.PROTOCOL, "", -1, (resource ? "/" : "/SCHEMA/") + path, new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(URL url) {
        return new URLConnection(url) {
          @Override
          public void connect() {
          }

          @Override
          public InputStream getInputStream() throws IOException {
            NxdSession session = NxdSession.getSession(info);
            if (session == null) {
              throw new FileNotFoundException(url + ": the session is closed");
            }
            // The path still holds its leading "/" or "/SCHEMA/" and its encoding.
            return session.getInputStream(new ResourceItem(url.getPath()));
          }
        };
      }
    });
  }

  /**
   * @return The name quoted as SQL takes it.
   */
  public static String quoteIdentifier(String name, DatabaseMetaData metaData) throws SQLException {
    return DBUtil.quoteIdentifier(name, metaData);
  }

  /**
   * @return The object's name qualified by its catalog and schema, e.g. <code>"db"."sys"."schemas"</code>.
   */
  public static String qualifyName(String catalog, String schema, String name, DatabaseMetaData metaData)
      throws SQLException {
    // The catalog separator goes between catalog and schema, and '.' goes between schema and name.
    return quoteIdentifier(catalog, metaData) + metaData.getCatalogSeparator() + quoteIdentifier(schema, metaData)
        + "." + quoteIdentifier(name, metaData);
  }

  /**
   * @param path A local XML file.
   * @return Its text, decoded as its byte order mark or XML declaration says (UTF-8 otherwise), without the
   *         declaration, which names the encoding of bytes no longer there.
   */
  public static String readFileContent(String path) throws IOException {
    // Only a declaration at the start, after optional whitespace, is removed. The required
    // whitespace after "<?xml" keeps processing instructions such as "<?xml-stylesheet" in place.
    return IOUtil.read(EncodingSupport.getInstance().createReader(new File(path))).toString()
        .replaceFirst("^\\s*<\\?xml\\s[^>]*\\?>", "");
  }

  /**
   * Same as encode.
   */
  public static String encodePathSegment(String segment) {
    return encode(segment);
  }

  /**
   * Same as encode.
   */
  public static String encodeUrlComponent(String segment) {
    return encode(segment);
  }

  /**
   * Same as resolveUrl.
   */
  public static URL buildUrl(DBConnectionInfo info, String path, boolean resource) throws MalformedURLException {
    return resolveUrl(info, path, resource);
  }

  /**
   * @return <code>catalog.schema.table</code>, each part quoted, the missing ones left out.
   */
  public static String qualifyTableName(String catalog, String schema, String table, DatabaseMetaData metaData)
      throws SQLException {
    StringBuilder name = new StringBuilder();
    // A null or empty catalog or schema is left out. For example (null, "dbo", "t") gives the
    // quoted "dbo", a '.', then the quoted "t". Unlike qualifyName, '.' is always the separator.
    for (String part : new String[] {catalog, schema}) {
      if (part != null && !part.isEmpty()) {
        name.append(quoteIdentifier(part, metaData)).append('.');
      }
    }
    return name.append(quoteIdentifier(table, metaData)).toString();
  }

  /**
   * @return The text as one segment of a database URL's path.
   */
  public static String encodePath(String segment) {
    // This uses PathUtils, not the URLUtil encoding of encode.
    return PathUtils.encodeName(segment);
  }

  /**
   * @return The URL of a registered XML schema, whose path is <code>local/encoded schema URL</code>.
   */
  public static URL createUrl(DBConnectionInfo info, String path, boolean encode) throws MalformedURLException {
    return PathUtils.getSchemaUrl(info, path, encode);
  }
}
