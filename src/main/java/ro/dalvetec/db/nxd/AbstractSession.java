package ro.dalvetec.db.nxd;

import java.sql.SQLException;
import java.util.List;

import ro.dalvetec.db.AbstractTable;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DBException;
import ro.dalvetec.db.DBTableModel;
import ro.dalvetec.db.ResultSetMode;
import ro.dalvetec.db.TableMetadata;
import ro.dalvetec.db.session.SessionContext;

/**
 * An {@link NxdSession} under the names the PostgreSQL session of <code>ro.dalvetec.db.nxd.postgres</code> uses: it
 * opens tables as {@link AbstractTable}s.
 */
public abstract class AbstractSession extends NxdSession {

  public AbstractSession(DBConnectionInfo connectionInfo, SessionContext context) {
    super(connectionInfo, context);
  }

  /**
   * Replaces the default that joins schema and table into one name: the table name reaches
   * createTable unqualified, as both name and display name, and the schema travels in a new
   * TableMetadata.
   */
  @Override
  protected DBTableModel createTableModel(String tableName, String schemaName, ResultSetMode mode,
      String[] requestedTypeNames, List<Integer> dataTypes) throws SQLException, DBException {
    return createTable(tableName, tableName, new TableMetadata(schemaName), requestedTypeNames, dataTypes);
  }

  /**
   * Creates the model of one table.
   */
  protected abstract AbstractTable createTable(String tableName, String tableDisplayName,
      TableMetadata tableMetadata, String[] tableGrantPermissions, List<Integer> keyColumnPositions)
      throws SQLException, DBException;
}
