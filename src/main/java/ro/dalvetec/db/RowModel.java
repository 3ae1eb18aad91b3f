package ro.dalvetec.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A {@link RecordSet} under the names the table models of <code>ro.dalvetec.db.nxd.postgres</code> and
 * <code>ro.dalvetec.db.xmldb.oracle</code> use.
 */
public interface RowModel extends RecordSet {

  /**
   * This overrides RecordSet's default of the same signature with the same result, so implementers
   * inherit a single default.
   */
  default String getColumnName(int column) {
    return getSqlColumnName(column);
  }

  default String getKeyCondition() {
    return getRowCondition();
  }

  default void setKeyParameters(PreparedStatement statement, int firstIndex, int row) throws SQLException {
    setRowKeyParameters(statement, firstIndex, row);
  }
}
