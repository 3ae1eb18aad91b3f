package ro.dalvetec.db.nxd.oracle;

import java.sql.SQLException;

/**
 * Releases the temporary CLOBs of {@link OracleSession}.
 */
final class ClobUtil {

  private ClobUtil() {
  }

  /**
   * Closes and frees a temporary CLOB; <code>null</code> is accepted.
   */
  static void closeAndFree(oracle.sql.CLOB clob) throws SQLException {
    if (clob != null) {
      // The CLOB is closed first and then freed. If close throws, freeTemporary is not reached.
      clob.close();
      clob.freeTemporary();
    }
  }
}
