package ro.dalvetec.db;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * SQL names and schema locations.
 */
public final class DBUtil {

  private DBUtil() {
  }

  /**
   * @param location A schema location.
   * @return Its normal form (no <code>.</code> or <code>..</code> segments), or the location itself when it is not
   *         a URI.
   */
  public static String normalizeLocation(String location) {
    try {
      // "a/b/../c.xsd" becomes "a/c.xsd"; a location with spaces is no URI and comes back
      // unchanged.
      return new URI(location).normalize().toString();
    } catch (URISyntaxException e) {
      return location;
    }
  }

  /**
   * Quotes an SQL identifier with the database's quote string, doubling the quotes inside it.
   */
  public static String quoteIdentifier(String name, DatabaseMetaData metaData) throws SQLException {
    String quote = metaData.getIdentifierQuoteString().trim();
    // JDBC gives a space when quoting is unsupported; trimmed, it leaves the name bare. With '"',
    // a"b gives "a""b".
    return quote.isEmpty() ? name : quote + name.replace(quote, quote + quote) + quote;
  }
}
