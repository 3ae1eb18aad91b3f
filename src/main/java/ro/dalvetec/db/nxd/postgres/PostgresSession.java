/*
 * PostgreSQL variant of a session that adds only the table factory to the shared session
 * behaviour. When the base session needs a table, createTable builds a PostgresTable, passing this
 * session as its connection along with the session's message presenter.
 */
package ro.dalvetec.db.nxd.postgres;

import java.sql.SQLException;
import java.util.List;

import ro.dalvetec.annotations.obfuscate.SkipLevel;
import ro.dalvetec.annotations.obfuscate.SkipObfuscate;
import ro.dalvetec.db.AbstractTable;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DBException;
import ro.dalvetec.db.TableMetadata;
import ro.dalvetec.db.session.SessionContext;
import ro.dalvetec.db.nxd.AbstractSession;

/**
 * Postgres database create session.
 */
@SkipObfuscate(classes = SkipLevel.NOT_SPECIFIED, fields = SkipLevel.NOT_SPECIFIED, methods = SkipLevel.PUBLIC)
public class PostgresSession extends AbstractSession {

  /**
   * Constructor
   */
  public PostgresSession(DBConnectionInfo connectionInfo, SessionContext context) {
    super(connectionInfo, context);
  }

  /**
   * @see ro.dalvetec.db.nxd.AbstractSession#createTable(java.lang.String, java.lang.String, ro.dalvetec.db.TableMetadata, java.lang.String[], java.util.List)
   */
  protected AbstractTable createTable(
    String tableName,
    String tableDisplayName,
    TableMetadata tableMetadata,
    String[] tableGrantPermissions,
    List<Integer> keyColumnPositions) throws SQLException, DBException {
    // The table casts its connection argument back to PostgresSession, so passing this session
    // here lets the table reach the dialogs provider and the JDBC connection.
    return new PostgresTable(
      tableName, this, tableDisplayName, tableMetadata, getDBMessagePresenter(), tableGrantPermissions, keyColumnPositions);
  }

}
