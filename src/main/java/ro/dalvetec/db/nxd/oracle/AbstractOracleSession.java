package ro.dalvetec.db.nxd.oracle;

import java.sql.SQLException;
import java.util.List;

import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DatabaseTableModel;
import ro.dalvetec.db.dialogs.DialogsProvider;
import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.db.model.TableModel;

/**
 * The base of {@link OracleSession}, an Oracle XML DB session ({@link ro.dalvetec.db.xmldb.oracle.OracleSession})
 * that lists the registered XML schemas itself and opens a table's rows from an {@link XmlTableQueryModel}.
 */
public abstract class AbstractOracleSession extends ro.dalvetec.db.xmldb.oracle.OracleSession {

  public AbstractOracleSession(DBConnectionInfo info, DialogsProvider dialogs) {
    super(info, dialogs);
  }

  /**
   * @return The registered XML schemas ({@link ro.dalvetec.db.nxd.XmlSchemaComponent}).
   */
  public abstract List getXmlSchemaComponents() throws SQLException;

  public abstract DatabaseTableModel createSQLTableModel(XmlTableQueryModel model) throws SQLException;

  /**
   * Opens the rows of the table of any other model through a new {@link XmlTableQueryModel} of that table.
   */
  @Override
  public DatabaseTableModel createSQLTableModel(TableModel model) throws SQLException {
    // An XmlTableQueryModel is used as it is. Any other model is rebuilt from only its catalog,
    // schema and table names.
    return createSQLTableModel(model instanceof XmlTableQueryModel ? (XmlTableQueryModel) model
        : new XmlTableQueryModel(this, model.getCatalogName(), model.getSchemaName(), model.getTableName()));
  }

  /**
   * @throws DatabaseException When the connection could not be opened: a new one, whose cause is the
   *         {@link SQLException} it failed with.
   */
  @Override
  public void checkRawConnection(Object connection) throws DatabaseException {
    try {
      super.checkRawConnection(connection);
    } catch (DatabaseException e) {
      // The cause must be an SQLException, or this cast throws ClassCastException. The message of
      // the caught exception is not carried over.
      throw new DatabaseException((SQLException) e.getCause(), null);
    }
  }
}
