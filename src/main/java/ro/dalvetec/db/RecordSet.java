package ro.dalvetec.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The rows of a table, cached. Column 0 is the row number; column k (k &gt;= 1) is the table's k-th column.
 */
public interface RecordSet {

  int getRowCount();

  int getColumnCount();

  Object getValueAt(int row, int column);

  /**
   * Changes a cached cell only; the database is not written.
   */
  void setValueAt(Object value, int row, int column);

  /**
   * @return The qualified name of the table.
   */
  String getTableName();

  /**
   * @return The column's name as SQL knows it.
   */
  String getSqlColumnName(int column);


  /**
   * @return The condition that selects one row by its key, with one parameter a key column.
   */
  String getRowCondition();

  /**
   * Binds the key values of a row to the parameters of {@link #getRowCondition()}.
   */
  void setRowKeyParameters(PreparedStatement statement, int firstIndex, int row) throws SQLException;

  /**
   * Writes a cell to the database, then to the cache.
   */
  void updateValueAt(Object value, int row, int column) throws SQLException;

  /**
   * Inserts a row into the database.
   *
   * @param values The values, indexed by column; index 0 is not inserted.
   */
  void insertRow(Object[] values) throws SQLException;

  /**
   * {@link #getSqlColumnName(int)} under the name the DB2 and SQL Server table models
   * (<code>ro.dalvetec.db.nxd.db2</code>, <code>ro.dalvetec.db.sqlserver</code>) use.
   */
  default String getColumnName(int column) {
    // A class that makes getSqlColumnName call getColumnName must override this too, or the two
    // calls recurse.
    return getSqlColumnName(column);
  }

  /**
   * {@link #getRowCondition()} under the name the DB2 table model (<code>ro.dalvetec.db.nxd.db2</code>) uses.
   */
  default String getWhereClause() {
    // An implementation must override this or getRowCondition; if neither does, each calls the
    // other without end.
    return getRowCondition();
  }

  /**
   * {@link #setRowKeyParameters(PreparedStatement, int, int)} under the name the DB2 table model
   * (<code>ro.dalvetec.db.nxd.db2</code>) uses.
   */
  default void setKeyParameters(PreparedStatement statement, int firstIndex, int row) throws SQLException {
    // The first key value binds at firstIndex, and the rest follow in the order of
    // getRowCondition's markers.
    setRowKeyParameters(statement, firstIndex, row);
  }
}
