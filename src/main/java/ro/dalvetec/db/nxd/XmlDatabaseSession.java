package ro.dalvetec.db.nxd;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.TransformerException;

import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DBConnectorException;
import ro.dalvetec.db.DBException;
import ro.dalvetec.db.DBTableModel;
import ro.dalvetec.db.ResultSetMode;
import ro.dalvetec.db.TableDefinition;
import ro.dalvetec.db.connection.ConnectionData;
import ro.dalvetec.db.nxd.result.XQueryResult;
import ro.dalvetec.db.tree.FolderNode;
import ro.dalvetec.db.tree.JdbcSession;
import ro.dalvetec.db.tree.NodeException;
import ro.dalvetec.transform.xquery.XQueryTarget;

/**
 * An {@link NxdSession} on a database that stores XML, as the SQL Server connector
 * (<code>ro.dalvetec.db.sqlserver</code>) sees it: the root of its tree, its XML schemas, its XQueries, and the objects
 * its URLs name.
 */
public abstract class XmlDatabaseSession extends NxdSession implements JdbcSession {

  /**
   * The driver's JDBC major version, 0 until connected.
   */
  protected int jdbcMajorVersion;

  private FolderNode root;

  public XmlDatabaseSession(DBConnectionInfo sessionInfo, ConnectionData connectionData) {
    super(sessionInfo, connectionData);
  }

  @Override
  public synchronized Connection getJdbcConnection() {
    Connection c = super.getJdbcConnection();
    // The version is read only once, from the first connection; a later reconnect keeps the old
    // value.
    if (jdbcMajorVersion == 0) {
      try {
        jdbcMajorVersion = c.getMetaData().getJDBCMajorVersion();
      } catch (SQLException e) {
        // SQLException is checked, so it leaves unchecked here; checkRawConnection turns it back
        // into a DBConnectorException.
        throw new IllegalStateException(e.getMessage(), e);
      }
    }
    return c;
  }

  /**
   * @return What opens the session's URLs: the program's editor.
   */
  @Override
  public UrlOpener getUrlOpener() {
    // Every URL of this session is handed to the static open of the DB2 package's UrlOpener.
    return ro.dalvetec.db.xsr.db2.UrlOpener::open;
  }

  /**
   * Connects when the connection is not open.
   *
   * @param raw The connection, <code>null</code> before the first.
   */
  @Override
  public void checkRawConnection(Object raw) throws NodeException, DBConnectorException {
    try {
      // A null value, one that is not a Connection, or a closed connection all lead to a
      // reconnect.
      if (!(raw instanceof Connection) || ((Connection) raw).isClosed()) {
        connection = null;
        getJdbcConnection();
      }
    } catch (SQLException | IllegalStateException e) {
      throw new DBConnectorException(e);
    }
  }

  /**
   * @return The root of the session's tree, created on the first call.
   */
  public synchronized FolderNode getRoot() {
    // Built under the session's lock, so callers at the same time all get the same root.
    if (root == null) {
      root = createFolder(getSessionInfo().getURL());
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
      InputStream context, String contextUrl, boolean isUpdate, XQueryTarget target)
      throws TransformerException;

  /**
   * @return The XML schemas ({@link XmlSchemaInfo}) of a schema of a database.
   */
  public abstract List getXmlSchemas(String databaseName, String schemaName) throws SQLException;

  /**
   * @return The components ({@link XmlSchemaComponent}) of an XML schema.
   */
  public abstract List getXmlSchemaComponents(String databaseName, String schemaId) throws SQLException;

  @Override
  public InputStream getInputStream(DBFileName fileName) throws IOException {
    // Dispatch is by runtime type: only a ResourceItem reaches the overload below, so subclasses
    // override that one.
    return fileName instanceof ResourceItem ? getInputStream((ResourceItem) fileName) : super.getInputStream(fileName);
  }

  /**
   * @return The content of the object that a URL of this session names.
   * @throws IOException If there is none.
   */
  public InputStream getInputStream(ResourceItem item) throws IOException {
    // The cast selects the superclass's DBFileName overload instead of this method again.
    return super.getInputStream((DBFileName) item);
  }

  @Override
  protected DBTableModel createTableModel(String tableName, String schemaName, ResultSetMode mode,
      String[] requestedTypeNames, List<Integer> dataTypes) throws SQLException, DBException {
    // The mode is wrapped in a TableDefinition; requestedTypeNames and dataTypes go in as
    // keyColumns and columns.
    return createTableModel(tableName, schemaName, new TableDefinition(mode), requestedTypeNames, dataTypes);
  }

  protected abstract DBTableModel createTableModel(String tableName, String schemaName, TableDefinition definition,
      String[] keyColumns, List columns) throws SQLException, DBConnectorException;
}
