package ro.dalvetec.db.nxd.results;

import java.sql.SQLException;

/**
 * The items of a query's result, read one at a time.
 */
public interface XQueryResult {

  /**
   * @return The next item, serialized, or <code>null</code> after the last.
   */
  String nextItem() throws SQLException;

  /**
   * Frees the result.
   */
  void close() throws SQLException;
}
