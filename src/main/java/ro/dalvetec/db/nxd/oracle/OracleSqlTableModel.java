package ro.dalvetec.db.nxd.oracle;

import java.sql.SQLException;
import java.util.List;

import ro.dalvetec.db.ModelException;
import ro.dalvetec.db.ModelParams;
import ro.dalvetec.db.QueryResult;
import ro.dalvetec.db.RowModel;
import ro.dalvetec.db.SqlTableModel;
import ro.dalvetec.db.core.ModelContext;
import ro.dalvetec.db.xmldb.oracle.OracleXmlRowModel;

/**
 * The model of the rows of a table with XMLType columns, as {@link OracleSession} opens it: its rows are read by
 * {@link OracleXmlRowModel}.
 */
public class OracleSqlTableModel extends SqlTableModel {

  /**
   * The session must be an OracleSession; every argument goes to SqlTableModel unchanged.
   */
  public OracleSqlTableModel(String sql, OracleSession session, String xpath, ModelParams params,
      ModelContext presenter, String[] types, List xmlColumns) throws SQLException, ModelException {
    super(sql, session, xpath, params, presenter, types, xmlColumns);
  }

  /**
   * Each query result is read by an OracleXmlRowModel over its result set and connection holder,
   * with the fetch mode and the parent's xmlColumnIndexes passed through unchanged.
   */
  @Override
  protected RowModel createRowModel(QueryResult queryResult, int fetchMode) throws SQLException {
    return new OracleXmlRowModel(queryResult.getResultSet(), queryResult.getConnectionHolder(), context,
        tableIdentifier, query, fetchMode, xmlColumnIndexes);
  }
}
