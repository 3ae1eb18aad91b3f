package ro.dalvetec.db.nxd.c;

import java.sql.ResultSet;
import java.sql.SQLException;

import ro.dalvetec.db.nxd.query.XQueryResultBase;

/**
 * {@link XQueryResultBase} under the names the obfuscated sessions use: <code>v</code> reads a row's value.
 */
public abstract class c extends XQueryResultBase implements d {

  public c(ResultSet resultSet) {
    super(resultSet);
  }

  public abstract String v(ResultSet resultSet) throws SQLException;

  @Override
  public String readValue(ResultSet resultSet) throws SQLException {
    return v(resultSet);
  }
}
