package ro.dalvetec.db;

import java.io.File;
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
import ro.dalvetec.db.nxd.ResourceItem;
import ro.dalvetec.db.nxd.XmlDatabaseSession;
import ro.dalvetec.xml.encoding.EncodingSupport;

/**
 * Database helpers: SQL names, files, and the editor's URLs of database objects.
 */
public final class DbUtil {

  private DbUtil() {
  }

  /**
   * @param name An SQL identifier.
   * @param metaData The database's metadata.
   * @return The identifier in the database's quotes, embedded quotes doubled.
   */
  public static String quoteIdentifier(String name, DatabaseMetaData metaData) throws SQLException {
    String quote = metaData.getIdentifierQuoteString().trim();
    return quote.isEmpty() ? name : quote + name.replace(quote, quote + quote) + quote;
  }

  /**
   * @return The object's name qualified by its catalog and schema, e.g. <code>"db"."sys"."schemas"</code>.
   */
  public static String qualifyName(String catalog, String schema, String name, DatabaseMetaData metaData)
      throws SQLException {
    String separator = metaData.getCatalogSeparator();
    return quoteIdentifier(catalog, metaData) + separator + quoteIdentifier(schema, metaData) + "."
        + quoteIdentifier(name, metaData);
  }

  /**
   * @param path A local file.
   * @return Its text, decoded as its byte order mark or XML declaration says (UTF-8 otherwise).
   */
  public static String readFileContent(String path) throws IOException {
    return IOUtil.read(EncodingSupport.getInstance().createReader(new File(path))).toString();
  }

  /**
   * @return The name encoded as one segment of a URL path ('/' encoded too).
   */
  public static String encodePathSegment(String name) {
    return URLUtil.correct(name, false);
  }

  public static String encodeUrlComponent(String name) {
    return encodePathSegment(name);
  }

  /**
   * The editor's URL of a database object, opened through the session of the connection.
   *
   * @param info The connection.
   * @param path The object's path, its segments encoded, e.g. <code>db/dbo/orders/urn%3Ax</code>.
   * @param resource <code>false</code> for an XML schema component, whose path goes under <code>SCHEMA</code>.
   * @return The URL, e.g. <code>nxd:/SCHEMA/db/dbo/orders/urn%3Ax</code>.
   */
  public static URL createUrl(DBConnectionInfo info, String path, boolean resource) throws MalformedURLException {
    return new URL(NXDURLConnection.PROTOCOL, "", -1, (resource ? "/" : "/SCHEMA/") + path, new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(URL url) {
        return new URLConnection(url) {
          @Override
          public void connect() {
          }

          @Override
          public InputStream getInputStream() throws IOException {
            return XmlDatabaseSession.forInfo(info).getInputStream(new ResourceItem(url.getPath()));
          }
        };
      }
    });
  }

  public static URL buildUrl(DBConnectionInfo info, String path, boolean resource) throws MalformedURLException {
    return createUrl(info, path, resource);
  }
}
