package ro.dalvetec.db.c;

import java.sql.SQLException;

import ro.dalvetec.db.b.DatabaseException;

/**
 * {@link DatabaseException} under the name the obfuscated nodes use.
 */
public class l extends DatabaseException {

  public l(SQLException cause, i node) {
    super(cause, node);
  }
}
