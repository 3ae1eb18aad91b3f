package ro.dalvetec.db.nxd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.TransformerException;

import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DatabaseTableModel;
import ro.dalvetec.db.ModelParams;
import ro.dalvetec.db.PathUtils;
import ro.dalvetec.db.XmlModelException;
import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.core.ModelContext;
import ro.dalvetec.db.dialogs.DialogsProvider;
import ro.dalvetec.db.exceptions.DBConnectorException;
import ro.dalvetec.db.factory.ConnectionFactory;
import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.db.model.DatabaseNode;
import ro.dalvetec.db.model.JdbcDatabaseConnection;
import ro.dalvetec.db.model.TableModel;
import ro.dalvetec.db.nxd.query.XQueryResult;
import ro.dalvetec.db.session.DBSession;
import ro.dalvetec.transform.xquery.XQueryContext;

/**
 * A session on an XML database reached through JDBC: it opens the connection the settings name, builds the
 * tree from the node {@link #createSqlFactory()} gives, reads and writes the resources its URLs name, and opens
 * the tables' models.
 */
public abstract class XmlSession extends NXDConnector implements JdbcDatabaseConnection, DBSession, XmlDbSession {

  /**
   * The connection, <code>null</code> when it could not be opened.
   */
  protected Object rawConnection;

  protected Connection jdbcConnection;

  private Exception connectionError;

  /**
   * Messages go to standard output until setMessagePresenter replaces the presenter.
   */
  private ModelContext messagePresenter = System.out::println;

  /**
   * The default opener prints the resource's text as UTF-8 to standard output and does not open an
   * editor.
   */
  private UrlOpener urlOpener = (url, type) -> {
    // The stream is closed after reading, even when reading fails.
    try (InputStream in = getInputStream(toResourcePath(url))) {
      System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  };

  /**
   * Opens the connection: the driver class, URL, user and password of the settings.
   */
  public XmlSession(DBConnectionInfo info, DialogsProvider dialogsProvider) {
    super(info, new ConnectionFactory(dialogsProvider, null));
    // A failed driver load or connection is not thrown. It is kept in connectionError, leaving
    // both connection fields null, and checkRawConnection reports it later.
    try {
      // Loads the driver class so that DriverManager can find the driver.
      Class.forName(info.getDriverClass());
      jdbcConnection = DriverManager.getConnection(info.getURL(), info.getUsername(), info.getPassword());
      rawConnection = jdbcConnection;
    } catch (ClassNotFoundException | SQLException e) {
      connectionError = e;
    }
  }

  /**
   * @return The root of the tree.
   */
  protected abstract DatabaseNode createSqlFactory();

  /**
   * @return The top nodes of the tree: the children of the root.
   */
  @Override
  public List getInternalList(boolean filter) throws DBConnectorException {
    // The root is asked for on each call; nothing is cached here.
    return createSqlFactory().getInternalList(filter);
  }

  @Override
  public Object getResource(NXDLocator locator) {
    return null;
  }

  /**
   * @throws DatabaseException When the connection could not be opened.
   */
  @Override
  public void checkRawConnection(Object connection) throws DatabaseException {
    // Only null is refused. The cause is the saved opening error, or a plain "Not connected" when
    // there is none.
    if (connection == null) {
      throw new DatabaseException(connectionError != null ? connectionError : new SQLException("Not connected"),
          null);
    }
  }

  @Override
  public boolean isConnected() {
    return jdbcConnection != null;
  }

  public Connection getJdbcConnection() {
    return jdbcConnection;
  }

  /**
   * Shows the warnings of a statement.
   */
  public void handleWarnings(SQLWarning warning) {
    for (SQLWarning w = warning; w != null; w = w.getNextWarning()) {
      // Every warning in the chain is shown, each as its own message.
      presentMessage(new DBMessage(1, w.getMessage(), null));
    }
  }

  @Override
  public void presentMessage(DBMessage message) {
    // Every message goes through showError, whatever its kind.
    messagePresenter.showError(message.toString());
  }

  public ModelContext getDBMessagePresenter() {
    return messagePresenter;
  }

  public void setMessagePresenter(ModelContext messagePresenter) {
    this.messagePresenter = messagePresenter;
  }

  @Override
  public UrlOpener getUrlOpener() {
    return urlOpener;
  }

  public void setUrlOpener(UrlOpener urlOpener) {
    this.urlOpener = urlOpener;
  }

  /**
   * @return The bytes of a value read from the database.
   */
  public byte[] getBytes(Object src) throws IOException {
    try {
      // A Blob is read whole from position 1, since JDBC positions start at 1, and its length is
      // narrowed to int. Anything else becomes its UTF-8 text, so a null value gives the bytes of
      // "null".
      return src instanceof byte[] ? (byte[]) src
          : src instanceof Blob ? ((Blob) src).getBytes(1, (int) ((Blob) src).length())
          : String.valueOf(src).getBytes(StandardCharsets.UTF_8);
    } catch (SQLException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * Runs an XQuery.
   *
   * @param xquery The query.
   * @param contextName The name of the query, for the messages.
   * @return The result.
   */
  public abstract XQueryResult evaluateXQueryAsResultSet(String xquery, String contextName, HashMap parameters,
      InputStream context, String contextUrl, boolean isUpdate, XQueryContext xQueryContext)
      throws TransformerException;

  /**
   * The URL handler: the path of the resource or schema an editor URL of the session names.
   *
   * @param url <code>nxd:/RESOURCE/a/doc.xml</code> or <code>nxd:/SCHEMA/true/ENCODED-SCHEMA-URL</code>.
   */
  public ResourcePath toResourcePath(URL url) {
    String path = NXDURLConnection.parseUrl(url).path;
    // Copied into an ArrayList because the Arrays.asList view cannot shrink.
    List<String> names = new ArrayList<>(Arrays.asList(path.split("/")));
    ResourcePath resourcePath = new ResourcePath(path);
    // The last part is the name. split drops trailing empty strings, so for a path ending in '/'
    // the last folder becomes the name. Example: RESOURCE/a/doc.xml gives segments [RESOURCE, a]
    // and name doc.xml.
    resourcePath.name = names.remove(names.size() - 1);
    resourcePath.segments = names;
    // The path needs at least two parts; with only one, names is empty here and get(0) throws.
    if ("SCHEMA".equals(names.get(0))) {
      // For schemas the locator becomes the decoded name, e.g. a%2Fb.xsd gives a/b.xsd.
      resourcePath.locator = URLDecoder.decode(resourcePath.name, StandardCharsets.UTF_8);
    }
    return resourcePath;
  }

  /**
   * @return The content of a resource; the base reads none.
   */
  public InputStream getInputStream(ResourcePath resourcePath) throws IOException {
    // Subclasses override this to read; the base always fails and names the locator in the
    // message.
    throw new IOException("Cannot open " + resourcePath.locator);
  }

  /**
   * @return A stream whose content becomes the resource's when it is closed; the base writes none.
   */
  public OutputStream getOutputStream(ResourcePath resourcePath) throws IOException {
    throw new IOException("Cannot save " + resourcePath.locator);
  }

  @Override
  public InputStream getInputStream(NXDLocator locator) throws IOException {
    // The locator goes to a URL and back, so it is parsed the same way as an editor URL,
    // schema-name decoding included.
    return getInputStream(toResourcePath(createResourceURL(locator)));
  }

  @Override
  public OutputStream getOutputStream(NXDLocator locator) throws IOException {
    return getOutputStream(toResourcePath(createResourceURL(locator)));
  }

  /**
   * @return The editor's URL of a resource: <code>nxd:/</code> and its path.
   */
  public URL createResourceURL(ResourcePath resourcePath) throws MalformedURLException {
    // The URL path is rebuilt from the segments and the name, not from locator.
    return PathUtils.createUrl(getSessionInfo(), resourcePath.getResourcePath());
  }

  @Override
  public URL createResourceURL(NXDLocator locator) {
    try {
      // Any other locator is wrapped in a new ResourcePath built from its path.
      return createResourceURL(locator instanceof ResourcePath ? (ResourcePath) locator
          : new ResourcePath(locator.getPath()));
    } catch (MalformedURLException e) {
      // This override declares no checked exceptions, so MalformedURLException is rethrown
      // unchecked.
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  /**
   * @return The model of the rows a query selects, read.
   */
  public DatabaseTableModel createTableModelFromQuery(String sql, String xpath, ModelParams params,
      String[] types, List xmlColumnIndexes) throws SQLException, XmlModelException {
    DatabaseTableModel model = createXmlTableModel(sql, xpath, params, types, xmlColumnIndexes);
    // The model is loaded before it is returned, so callers get rows already read.
    model.load();
    return model;
  }

  protected abstract DatabaseTableModel createXmlTableModel(String sql, String label, ModelParams params,
      String[] types, List xmlColumnIndexes) throws SQLException, XmlModelException;

  /**
   * @return The model of a table's rows, read.
   */
  public abstract DatabaseTableModel createSQLTableModel(TableModel model) throws SQLException;

  @Override
  public void closeConnector() {
    try {
      // There is nothing to close when the connection never opened. A failure to close is shown,
      // not thrown.
      if (jdbcConnection != null) {
        jdbcConnection.close();
      }
    } catch (SQLException e) {
      presentMessage(new DBMessage(e, null));
    }
  }
}
