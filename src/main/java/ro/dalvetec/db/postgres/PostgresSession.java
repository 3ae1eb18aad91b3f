package ro.dalvetec.db.postgres;

import java.sql.SQLException;
import java.util.List;

import ro.dalvetec.annotations.obfuscate.SkipLevel;
import ro.dalvetec.annotations.obfuscate.SkipObfuscate;
import ro.dalvetec.db.DBConnectionException;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DBTableModel;
import ro.dalvetec.db.ResultSetMode;
import ro.dalvetec.db.connection.ConnectionProperties;
import ro.dalvetec.db.nxd.NxdSession;

/**
 * Session to a PostgreSQL native XML database.
 */
@SkipObfuscate(classes=SkipLevel.NOT_SPECIFIED, fields=SkipLevel.NOT_SPECIFIED, methods=SkipLevel.PUBLIC)
public class PostgresSession extends NxdSession {

  /**
   * Creates a new session to an PostgreSQL NXD.
   *
   * @param connInfo Database connection info.
   * @param p Connection properties.
   */
  public PostgresSession(DBConnectionInfo connInfo, ConnectionProperties p) {
    // All connection state is kept by NxdSession; this class only chooses which table model is
    // created.
    super(connInfo, p);
  }

  /**
   * Called by the base session to build a table model; it returns the PostgreSQL model so that XML
   * cells are handled by PostgresTableModel and PostgresRecordSet.
   */
  protected DBTableModel createTableModel(
      final String tableName, final String schemaName, final ResultSetMode mode, final String[] requestedTypeNames,
      final List<Integer> dataTypes) throws SQLException, DBConnectionException {
    // Creates a new table model. 
    return new PostgresTableModel(tableName, this, schemaName, mode, this.getDBMessagePresenter(),
        requestedTypeNames, dataTypes);
  }
}
