package ro.dalvetec.db.nxd;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.transform.TransformerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DBConnectorException;
import ro.dalvetec.db.DBException;
import ro.dalvetec.db.DBTableModel;
import ro.dalvetec.db.ResultSetMode;
import ro.dalvetec.db.TableDefinition;
import ro.dalvetec.db.connection.ConnectionData;
import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.nxd.result.XQueryResult;
import ro.dalvetec.db.tree.FolderNode;
import ro.dalvetec.db.tree.JdbcSession;
import ro.dalvetec.db.tree.NodeException;
import ro.dalvetec.transform.xquery.XQueryTarget;

/**
 * A JDBC session on a database that stores XML: the root of its tree, its XML schemas, its queries, and the
 * documents that its URLs name.
 */
public abstract class XmlDatabaseSession extends NxdSession implements JdbcSession {

  private static final Logger logger = LogManager.getLogger(XmlDatabaseSession.class.getName());

  /**
   * The open sessions, by their settings: the documents' URLs are read through them.
   */
  private static final Map<DBConnectionInfo, XmlDatabaseSession> sessions = new WeakHashMap<>();

  private final DBConnectionInfo sessionInfo;

  /**
   * The connection as the driver gave it, <code>null</code> until connected.
   */
  protected Object rawConnection;

  /**
   * The driver's JDBC major version, 0 until connected.
   */
  protected int driverType;

  private FolderNode root;

  public XmlDatabaseSession(DBConnectionInfo sessionInfo, ConnectionData connectionData) {
    super(sessionInfo, connectionData);
    this.sessionInfo = sessionInfo;
    synchronized (sessions) {
      sessions.put(sessionInfo, this);
    }
  }

  /**
   * @return The session opened with these settings.
   * @throws IOException If none is.
   */
  public static XmlDatabaseSession forInfo(DBConnectionInfo info) throws IOException {
    synchronized (sessions) {
      XmlDatabaseSession session = sessions.get(info);
      if (session == null) {
        throw new IOException("No session is open on " + info.getURL());
      }
      return session;
    }
  }

  @Override
  public DBConnectionInfo getSessionInfo() {
    return sessionInfo;
  }

  @Override
  public void presentMessage(DBMessage message) {
    getDBMessagePresenter().showError(message.toString());
  }

  @Override
  public synchronized Connection getJdbcConnection() throws SQLException {
    Connection c = super.getJdbcConnection();
    if (rawConnection != c) {
      rawConnection = c;
      driverType = c.getMetaData().getJDBCMajorVersion();
    }
    return c;
  }

  /**
   * Connects again when the connection is not open.
   *
   * @param raw The connection, <code>null</code> before the first.
   */
  protected void checkRawConnection(Object raw) throws NodeException, DBConnectorException {
    try {
      if (raw == null || ((Connection) raw).isClosed()) {
        connection = null;
        getJdbcConnection();
      }
    } catch (SQLException e) {
      throw new DBConnectorException(e);
    }
  }

  protected void logWarnings(SQLWarning warning) {
    for (SQLWarning w = warning; w != null; w = w.getNextWarning()) {
      logger.warn(w.getMessage());
    }
  }

  /**
   * @return The root of the session's tree, created on the first call.
   */
  public synchronized FolderNode getRoot() {
    if (root == null) {
      root = createFolder(sessionInfo.getURL());
    }
    return root;
  }

  /**
   * @param name The name of the root.
   * @return The root of the session's tree.
   */
  protected abstract FolderNode createFolder(String name);

  /**
   * Runs a query whose result is XML.
   *
   * @param query The query.
   * @param table The table it is about, can be <code>null</code>.
   * @param queryParams The values of its parameters, can be <code>null</code>.
   * @return The result, <code>null</code> when it has no columns.
   */
  public abstract XQueryResult evaluateXQueryAsResultSet(String query, String table, HashMap queryParams,
      InputStream namespaceBindings, String schema, boolean simulate, XQueryTarget target)
      throws TransformerException;

  /**
   * @return The XML schemas ({@link XmlSchemaInfo}) of a schema of a database.
   */
  public abstract List getXmlSchemas(String databaseName, String schemaName) throws SQLException;

  /**
   * @return The components ({@link XmlSchemaComponent}) of an XML schema.
   */
  public abstract List getXmlSchemaComponents(String databaseName, String schemaId) throws SQLException;

  /**
   * @return The content of the object that a URL of this session names.
   * @throws IOException If there is none.
   */
  public InputStream getInputStream(ResourceItem item) throws IOException {
    throw new IOException("No such object: " + String.join("/", item.path) + "/" + item.name);
  }

  /**
   * @return A cell's value as the editor opens it: its text in UTF-8, nothing for <code>null</code>.
   */
  public byte[] getBytes(Object value) throws IOException {
    return value == null ? new byte[0] : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
  }

  @Override
  protected DBTableModel createTableModel(String tableName, String schemaName, ResultSetMode mode,
      String[] requestedTypeNames, List<Integer> dataTypes) throws SQLException, DBException {
    try {
      return createTableModel(tableName, schemaName, new TableDefinition(mode), requestedTypeNames, dataTypes);
    } catch (DBConnectorException e) {
      throw new DBException(e.getMessage(), e);
    }
  }

  protected abstract DBTableModel createTableModel(String tableName, String schemaName, TableDefinition definition,
      String[] keyColumns, List columns) throws SQLException, DBConnectorException;

  /**
   * @return The functions that content completion offers.
   */
  public abstract BuiltInFunctionProvider getBuiltInFunctionProvider();
}
