package ro.dalvetec.db;

import java.sql.SQLException;
import java.util.List;

import ro.dalvetec.db.core.DBMessagePresenter;
import ro.dalvetec.db.session.DBSession;

/**
 * A {@link DBTableModel} under the name the XML database sessions use.
 */
public abstract class DatabaseTableModel extends DBTableModel {

  protected DatabaseTableModel(String table, DBSession session, String schemaName, ResultSetMode mode,
      DBMessagePresenter presenter, String[] requestedTypeNames, List<Integer> dataTypes)
      throws SQLException, DBConnectionException {
    super(table, session, schemaName, mode, presenter, requestedTypeNames, dataTypes);
  }
}
