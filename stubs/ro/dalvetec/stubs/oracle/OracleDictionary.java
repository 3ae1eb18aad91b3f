package ro.dalvetec.stubs.oracle;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * STAND-IN, PART OF THE ORACLE STAND-IN ({@link OracleStandIn}): the data dictionary views the connection trees
 * read, <code>ALL_VIEWS</code> (OWNER, VIEW_NAME) and <code>ALL_SEQUENCES</code> (SEQUENCE_OWNER, SEQUENCE_NAME),
 * as views of the schema SYS over the H2 database's own catalog, found by their plain names as Oracle's public
 * synonyms find them.
 */
final class OracleDictionary {

  private OracleDictionary() {
  }

  static void initialize(Connection h2) throws SQLException {
    try (Statement statement = h2.createStatement()) {
      // Only OWNER and VIEW_NAME; Oracle's ALL_VIEWS also has TEXT and more columns.
      statement.execute("CREATE VIEW IF NOT EXISTS SYS.ALL_VIEWS AS SELECT TABLE_SCHEMA AS OWNER,"
          + " TABLE_NAME AS VIEW_NAME FROM INFORMATION_SCHEMA.VIEWS");
      statement.execute("CREATE VIEW IF NOT EXISTS SYS.ALL_SEQUENCES AS SELECT SEQUENCE_SCHEMA AS SEQUENCE_OWNER,"
          + " SEQUENCE_NAME FROM INFORMATION_SCHEMA.SEQUENCES");
      statement.execute("SET SCHEMA_SEARCH_PATH PUBLIC, SYS");
    }
  }
}
