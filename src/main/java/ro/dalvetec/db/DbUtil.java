package ro.dalvetec.db;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * SQL helpers of the JDBC trees.
 */
public final class DbUtil {

  private DbUtil() {
  }

  /**
   * @return The name as SQL takes it: as it is when the database stores it so unquoted, quoted otherwise.
   */
  public static String quoteIdentifier(String name, DatabaseMetaData metaData) throws SQLException {
    String plain = metaData.storesUpperCaseIdentifiers() ? name.toUpperCase()
        : metaData.storesLowerCaseIdentifiers() ? name.toLowerCase() : null;
    if (name.equals(plain) && name.matches("[A-Za-z][A-Za-z0-9_$#]*")) {
      return name;
    }
    String quote = metaData.getIdentifierQuoteString().trim();
    return quote + name.replace(quote, quote + quote) + quote;
  }

  /**
   * @return <code>catalog.schema.table</code>, each part quoted as needed, the missing ones left out.
   */
  public static String qualifyTableName(String catalog, String schema, String table, DatabaseMetaData metaData)
      throws SQLException {
    StringBuilder name = new StringBuilder();
    for (String part : new String[] {catalog, schema}) {
      if (part != null && !part.isEmpty()) {
        name.append(quoteIdentifier(part, metaData)).append('.');
      }
    }
    return name.append(quoteIdentifier(table, metaData)).toString();
  }
}
