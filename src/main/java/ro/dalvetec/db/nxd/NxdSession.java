package ro.dalvetec.db.nxd;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.transform.TransformerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DBException;
import ro.dalvetec.db.DBTableModel;
import ro.dalvetec.db.ResultSetMode;
import ro.dalvetec.db.SQLOptions;
import ro.dalvetec.db.connection.ConnectionProperties;
import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.core.DBMessagePresenter;
import ro.dalvetec.db.dialogs.DialogsProvider;
import ro.dalvetec.db.nodes.AbstractCatalogNode;
import ro.dalvetec.db.nodes.JdbcSession;
import ro.dalvetec.db.nodes.NodeException;
import ro.dalvetec.db.nxd.results.XQueryResult;
import ro.dalvetec.db.session.DBSession;
import ro.dalvetec.feedback.messages.MessageReceiver;

/**
 * Session on a database reached through JDBC: one connection, its tables, and a table model for each table opened;
 * sessions with a tree build it from their catalog node.
 */
public abstract class NxdSession implements DBSession, JdbcSession {

  private static final Logger LOG = LogManager.getLogger(NxdSession.class.getName());

  /**
   * The open sessions, by their settings: the editor's URLs of database objects are read through them.
   */
  private static final Map<DBConnectionInfo, NxdSession> SESSIONS = Collections.synchronizedMap(new WeakHashMap<>());

  private final DBConnectionInfo connectionInfo;

  private final ConnectionProperties properties;

  /**
   * The connection, once opened.
   */
  protected Connection connection;

  /**
   * The driver's connection, checked before each query.
   */
  protected Object rawConnection;

  private AbstractCatalogNode catalogNode;

  public NxdSession(DBConnectionInfo connectionInfo, ConnectionProperties properties) {
    this.connectionInfo = connectionInfo;
    this.properties = properties;
    // The session is registered before any subclass constructor has run. Keys match by equals, so
    // a later session with equal settings replaces this one. Each value holds its key strongly, so
    // the weak map never drops an entry on its own; only close() removes it.
    SESSIONS.put(connectionInfo, this);
  }

  /**
   * @return The open session of these settings, <code>null</code> when there is none.
   */
  public static NxdSession getSession(DBConnectionInfo connectionInfo) {
    // Null when no session with equal settings is registered, including after close().
    return SESSIONS.get(connectionInfo);
  }

  /**
   * Loads the driver class the settings name and opens the connection, on the first call.
   *
   * @throws IllegalStateException If the connection cannot be opened.
   */
  public synchronized Connection getJdbcConnection() {
    // Opened once. While the field is set, later calls get the same connection even if it has been
    // closed. A failed open leaves the field null, so the next call tries again.
    if (connection == null) {
      try {
        // Loading the class lets a driver that registers itself in a static block reach
        // DriverManager.
        Class.forName(connectionInfo.getDriverClass());
        connection = DriverManager.getConnection(
            connectionInfo.getURL(), connectionInfo.getUsername(), connectionInfo.getPassword());
        rawConnection = connection;
      } catch (ClassNotFoundException e) {
        // Checked errors are wrapped, since the method declares none.
        throw new IllegalStateException("Driver class not found: " + connectionInfo.getDriverClass(), e);
      } catch (SQLException e) {
        throw new IllegalStateException(e.getMessage(), e);
      }
    }
    return connection;
  }

  /**
   * @throws DBException If the connection is not open.
   * @throws NodeException If its state cannot be read.
   */
  public void checkRawConnection(Object raw) throws DBException, NodeException {
    try {
      // Null and any object that is not a Connection fail the instanceof test, so they count as
      // not connected.
      if (!(raw instanceof Connection) || ((Connection) raw).isClosed()) {
        throw new DBException("Not connected to " + connectionInfo.getURL(), null);
      }
    } catch (SQLException e) {
      throw new NodeException(e, null);
    }
  }

  /**
   * Logs a chain of warnings.
   */
  public void logWarnings(SQLWarning warning) {
    // A null warning logs nothing.
    for (SQLWarning w = warning; w != null; w = w.getNextWarning()) {
      LOG.warn(w.getMessage());
    }
  }

  public DBConnectionInfo getSessionInfo() {
    return connectionInfo;
  }

  public void presentMessage(DBMessage message) {
    // Shown as an error, whatever the message's kind.
    getDBMessagePresenter().showError(message.toString());
  }

  public DialogsProvider getDialogsProvider() {
    return properties.getDialogsProvider();
  }

  public DBMessagePresenter getDBMessagePresenter() {
    return properties.getMessagePresenter();
  }

  /**
   * @return The root of the session's tree, <code>null</code> when it has none.
   */
  public synchronized AbstractCatalogNode getCatalogNode() {
    if (catalogNode == null) {
      // A null result is not kept, so createCatalogNode is asked again on each call; the base
      // gives null every time.
      catalogNode = createCatalogNode();
    }
    return catalogNode;
  }

  protected AbstractCatalogNode createCatalogNode() {
    return null;
  }

  /**
   * @return Whether the database keeps XML schemas.
   */
  protected boolean supportsXmlSchemas() {
    return false;
  }

  /**
   * @return The bytes the editor shows for a cell's value (text in UTF-8).
   */
  public byte[] getBytes(Object value) throws IOException {
    // Null stays null, and a byte array is returned as it is. Anything else goes through
    // String.valueOf, so 42 becomes the two bytes of "42".
    return value == null ? null : value instanceof byte[] ? (byte[]) value
        : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
  }

  /**
   * @return The content of a database object.
   */
  public InputStream getInputStream(DBFileName fileName) throws IOException {
    // The base never has content. Segments [SCHEMA, S] and location main.xsd give the message
    // "SCHEMA/S/main.xsd".
    throw new FileNotFoundException(String.join("/", fileName.segments) + "/" + fileName.location);
  }

  /**
   * Runs an XQuery.
   *
   * @return The result, one item at a time.
   */
  public XQueryResult evaluateXQueryAsResultSet(String xquery, String context, HashMap externalVariables,
      InputStream xqueryInput, String xqueryBaseURI, boolean discoverExternalVariables,
      MessageReceiver dbMessageReceiver) throws TransformerException {
    throw new TransformerException("XQuery is not supported by " + connectionInfo.getConnector());
  }

  /**
   * @return The engine's built-in functions, <code>null</code> when it offers none.
   */
  public BuiltInFunctionProvider getBuiltInFunctionProvider() {
    return null;
  }

  /**
   * @param schemaName The schema, <code>null</code> for the connection's current one.
   * @return The names of the schema's tables.
   * @throws SQLException Data access error.
   */
  public List<String> getTableNames(String schemaName) throws SQLException {
    // Opens the connection if needed. The search uses its current catalog and, with no schema
    // given, its current schema. "%" matches every name, and only plain tables are listed.
    Connection c = getJdbcConnection();
    List<String> names = new ArrayList<>();
    try (ResultSet tables = c.getMetaData().getTables(
        c.getCatalog(), schemaName == null ? c.getSchema() : schemaName, "%", new String[] {"TABLE"})) {
      while (tables.next()) {
        names.add(tables.getString("TABLE_NAME"));
      }
    }
    return names;
  }

  /**
   * Opens a table in its model, with its rows read.
   *
   * @param schemaName The schema (can be <code>null</code>).
   * @param tableName The table.
   * @return The table's model.
   */
  public DBTableModel openTable(String schemaName, String tableName) throws SQLException, DBException {
    // Updatable, with no requested type names or data types.
    DBTableModel model = createTableModel(tableName, schemaName, ResultSetMode.UPDATABLE, null, null);
    model.load();
    return model;
  }

  /**
   * Creates the model of one table: by default the one of {@link #createTableModel(String, String, SQLOptions,
   * String[], List)} for the qualified table.
   */
  protected DBTableModel createTableModel(String tableName, String schemaName, ResultSetMode mode,
      String[] requestedTypeNames, List<Integer> dataTypes) throws SQLException, DBException {
    // The schema qualifies the table: HR and EMP give "HR.EMP", and without a schema the name is
    // just "EMP". The table name is also the display name.
    return createTableModel(tableName, schemaName == null ? tableName : schemaName + "." + tableName,
        new SQLOptions(), requestedTypeNames, dataTypes);
  }

  /**
   * Creates the model of one table.
   *
   * @param docName The name the editor shows.
   * @param table The qualified table.
   */
  protected DBTableModel createTableModel(String docName, String table, SQLOptions sqlOptions,
      String[] primaryKeys, List columns) throws SQLException, DBException {
    // Subclasses that open tables override this method or the one above.
    throw new DBException("No table model for " + table, null);
  }

  /**
   * Closes the connection.
   */
  public synchronized void close() throws SQLException {
    // Removed first, so the session cannot be found even if closing the connection fails. The
    // removal is by settings, so it also removes a newer session with equal settings.
    SESSIONS.remove(connectionInfo);
    if (connection != null) {
      connection.close();
      // Cleared only after a successful close, and getJdbcConnection then opens a new connection.
      // If close throws, the field keeps the old one.
      connection = null;
    }
  }
}
