package ro.dalvetec.db.nxd;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DBException;
import ro.dalvetec.db.DBTableModel;
import ro.dalvetec.db.ResultSetMode;
import ro.dalvetec.db.connection.ConnectionProperties;
import ro.dalvetec.db.core.DBMessagePresenter;
import ro.dalvetec.db.dialogs.DialogsProvider;
import ro.dalvetec.db.session.DBSession;

/**
 * Session on a database reached through JDBC: one connection, its tables, and a table model for each table opened.
 */
public abstract class NxdSession implements DBSession {

  private final DBConnectionInfo connectionInfo;

  private final ConnectionProperties properties;

  protected Connection connection;

  public NxdSession(DBConnectionInfo connectionInfo, ConnectionProperties properties) {
    this.connectionInfo = connectionInfo;
    this.properties = properties;
  }

  /**
   * Loads the driver class the settings name and opens the connection, on the first call.
   */
  public synchronized Connection getJdbcConnection() throws SQLException {
    if (connection == null) {
      try {
        Class.forName(connectionInfo.getDriverClass());
      } catch (ClassNotFoundException e) {
        throw new SQLException("Driver class not found: " + connectionInfo.getDriverClass(), e);
      }
      connection = DriverManager.getConnection(
          connectionInfo.getURL(), connectionInfo.getUsername(), connectionInfo.getPassword());
    }
    return connection;
  }

  public DialogsProvider getDialogsProvider() {
    return properties.getDialogsProvider();
  }

  public DBMessagePresenter getDBMessagePresenter() {
    return properties.getMessagePresenter();
  }

  /**
   * @param schemaName The schema, <code>null</code> for the connection's current one.
   * @return The names of the schema's tables.
   * @throws SQLException Data access error.
   */
  public List<String> getTableNames(String schemaName) throws SQLException {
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
    DBTableModel model = createTableModel(tableName, schemaName, ResultSetMode.UPDATABLE, null, null);
    model.load();
    return model;
  }

  /**
   * Creates the model of one table.
   */
  protected abstract DBTableModel createTableModel(String tableName, String schemaName, ResultSetMode mode,
      String[] requestedTypeNames, List<Integer> dataTypes) throws SQLException, DBException;

  /**
   * Closes the connection.
   */
  public synchronized void close() throws SQLException {
    if (connection != null) {
      connection.close();
      connection = null;
    }
  }
}
