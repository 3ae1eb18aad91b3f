package ro.dalvetec.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.core.ResultContext;
import ro.dalvetec.db.model.JdbcSession;

/**
 * A result grid: the rows of a query read into memory, one value a cell.
 */
public abstract class DbResultTable {

  /**
   * The rows being read.
   */
  protected final ResultSet resultSet;

  private final DbResultMetaData metaData;

  private final List<Object[]> rows = new ArrayList<>();

  /**
   * Reads the rows.
   *
   * @param rs The rows; closed once read.
   * @param session The session that ran the query.
   * @param context Where the grid is shown.
   * @param request The request that asked for it.
   * @param sql The query.
   * @param rowCount The most rows read, negative for all.
   * @param inferred Whether the columns' types were inferred.
   */
  protected DbResultTable(ResultSet rs, JdbcSession session, ResultContext context, ResultRequest request, String sql,
      int rowCount, boolean inferred) throws SQLException {
    // Set before createMetaData runs, so a subclass can read it there.
    this.resultSet = rs;
    // Closed when reading ends, on failure too. After that the resultSet field refers to a closed
    // set.
    try (ResultSet r = rs) {
      metaData = createMetaData();
      // The limit is checked before next(), so no row past the limit is consumed. A limit of 0
      // reads none.
      while ((rowCount < 0 || rows.size() < rowCount) && r.next()) {
        Object[] row = new Object[metaData.getColumnCount()];
        for (int c = 0; c < row.length; c++) {
          // Columns are read by JDBC index, from 1.
          row[c] = readValue(r, c + 1);
        }
        rows.add(row);
      }
    }
  }

  /**
   * @return The value of a cell of the current row.
   */
  protected Object readValue(ResultSet rs, int column) throws SQLException {
    return rs.getObject(column);
  }

  protected abstract DbResultMetaData createMetaData() throws SQLException;

  public DbResultMetaData getMetaData() {
    return metaData;
  }

  public int getRowCount() {
    return rows.size();
  }

  /**
   * @param row From 0.
   * @param column From 0.
   */
  public Object getValueAt(int row, int column) {
    return rows.get(row)[column];
  }
}
