package ro.dalvetec.db.nxd.oracle;

import java.sql.SQLException;

/**
 * Releases the obfuscated session's temporary CLOBs.
 */
final class c {

  private c() {
  }

  /**
   * Closes and frees a temporary CLOB; <code>null</code> is accepted.
   */
  static void c(oracle.sql.CLOB clob) throws SQLException {
    if (clob != null) {
      clob.close();
      clob.freeTemporary();
    }
  }
}
