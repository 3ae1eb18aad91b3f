package ro.dalvetec.stubs.oracle;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.BLOB;
import oracle.sql.BlobDBAccess;
import oracle.sql.CLOB;
import oracle.sql.ClobDBAccess;
import ro.dalvetec.stubs.jdbc.StandInDriver;

/**
 * STAND-IN, NOT ORACLE'S DRIVER NOR AN ORACLE SERVER: a JDBC driver for the Oracle XML DB connector, chosen by the
 * settings (driver <code>ro.dalvetec.stubs.oracle.OracleStandIn</code>, URL
 * <code>jdbc:oracle-standin:PATH</code>). It keeps what the connector reads and writes in an H2 database file at
 * PATH, so the next process finds it: the registered XML schemas (<code>SYS.ALL_XML_SCHEMAS</code>), the XML DB
 * repository (<code>RESOURCE_VIEW</code>, <code>PATH_VIEW</code>; see {@link XmlDb}) and the user's tables, where
 * the type <code>XMLTYPE</code> is a character large object holding XML. It answers the
 * <code>DBMS_XDB</code> and <code>DBMS_XMLSCHEMA</code> calls the connector sends itself, and has H2 run the
 * queries, rewritten to its functions: <code>XMLQUERY</code> (the XQuery run by Saxon-HE),
 * <code>extract</code>, <code>extractValue</code>, <code>updateXML</code>, <code>equals_path</code>,
 * <code>under_path</code>, <code>XMLType(...)</code>, <code>getClobVal()</code>, <code>ROWID</code>. Its connections
 * and prepared statements are the <code>oracle.jdbc</code> interfaces the connector casts them to, and give the
 * temporary <code>oracle.sql.CLOB</code> and <code>BLOB</code> objects it creates on them.
 */
public class OracleStandIn extends StandInDriver {

  static {
    register(new OracleStandIn());
  }

  private static final Pattern XMLQUERY = Pattern.compile(
      "XMLQUERY\\((.*)\\s+returning\\s+content\\s*\\)\\.getClobVal\\(\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private static final Pattern EXTRACT = Pattern.compile("\\bextract\\(([^)]*)\\)\\.getClobVal\\(\\)",
      Pattern.CASE_INSENSITIVE);

  private static final Pattern COLUMN_CLOB = Pattern.compile("\\b(\\w+)\\.(\"[^\"]+\"|\\w+)\\.getClobVal\\(\\)",
      Pattern.CASE_INSENSITIVE);

  private static final Pattern REGISTER = Pattern.compile("DBMS_XMLSchema\\.registerSchema\\(\\?, \\?, (\\w+)\\)",
      Pattern.CASE_INSENSITIVE);

  private static final Pattern DELETE = Pattern.compile("DBMS_XDB\\.deleteResource\\(:1,\\s*(\\d+)\\)",
      Pattern.CASE_INSENSITIVE);

  /**
   * Runs SQL statements against a stand-in database and prints what they give, as SQL*Plus would.
   *
   * @param args The database file, then the statements.
   */
  public static void main(String[] args) throws SQLException {
    runStatements("jdbc:oracle-standin:" + args[0], Arrays.copyOfRange(args, 1, args.length));
  }

  public OracleStandIn() {
    super("jdbc:oracle-standin:", ";MODE=Oracle", oracle.jdbc.internal.OracleConnection.class);
  }

  /**
   * Connects, and keeps the user's name as the owner of what he creates. The user's schema (created for a new
   * user) is the current one; names not found there are looked up in PUBLIC (the repository's views) and SYS.
   */
  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    Connection connection = super.connect(url, info);
    if (connection != null) {
      String user = String.valueOf(info.getProperty("user", "PUBLIC")).toUpperCase().replace("\"", "");
      try (PreparedStatement statement = connection.prepareStatement("SET @XDB_USER = ?")) {
        statement.setString(1, user);
        statement.execute();
      }
      try (Statement statement = connection.createStatement()) {
        statement.execute("CREATE SCHEMA IF NOT EXISTS \"" + user + "\"");
        statement.execute("CREATE DOMAIN IF NOT EXISTS \"" + user + "\".XMLTYPE AS CLOB");
        statement.execute("SET SCHEMA \"" + user + "\"");
        statement.execute("SET SCHEMA_SEARCH_PATH \"" + user + "\", PUBLIC, SYS");
      }
    }
    return connection;
  }

  @Override
  protected void initialize(Connection h2) throws SQLException {
    try (Statement statement = h2.createStatement()) {
      for (String sql : new String[] {
          "CREATE DOMAIN IF NOT EXISTS PUBLIC.XMLTYPE AS CLOB",
          "CREATE SCHEMA IF NOT EXISTS SYS",
          "CREATE TABLE IF NOT EXISTS SYS.ALL_XML_SCHEMAS (SCHEMA_URL VARCHAR NOT NULL, LOCAL VARCHAR(3) NOT NULL,"
              + " SCHEMA XMLTYPE NOT NULL, PRIMARY KEY (SCHEMA_URL, LOCAL))",
          "CREATE TABLE IF NOT EXISTS PUBLIC.RESOURCE_VIEW (ANY_PATH VARCHAR PRIMARY KEY, RES XMLTYPE NOT NULL)",
          "CREATE VIEW IF NOT EXISTS PUBLIC.PATH_VIEW AS SELECT ANY_PATH AS PATH, RES, ANY_PATH FROM RESOURCE_VIEW"}) {
        statement.execute(sql);
      }
      for (String[] alias : new String[][] {{"XDB_EXTRACT", "extract"}, {"XDB_EXTRACTVALUE", "extractValue"},
          {"XDB_UPDATEXML", "updateXml"}, {"XDB_EQUALS_PATH", "equalsPath"}, {"XDB_UNDER_PATH", "underPath"},
          {"XDB_XMLTYPE", "xmlType"}, {"XDB_XMLQUERY", "xmlQuery"}}) {
        statement.execute("CREATE ALIAS IF NOT EXISTS PUBLIC." + alias[0] + " FOR \"" + XmlDb.class.getName() + "."
            + alias[1] + "\"");
      }
    }
    XmlDb.initialize(h2);
    OracleDictionary.initialize(h2);
  }

  @Override
  protected Object execute(Call call) throws SQLException {
    String sql = call.sql;
    Matcher register = REGISTER.matcher(sql);
    Matcher delete = DELETE.matcher(sql);
    if (sql.contains("DBMS_XDB.existsResource")) {
      String path = (String) call.parameter(1);
      call.out.put(2, XmlDb.exists(call.connection, path) ? "EXIST" : XmlDb.createFolder(call.connection, path)
          ? "TRUE" : "FALSE");
    } else if (sql.contains("DBMS_XDB.createResource")) {
      call.out.put(3, XmlDb.createResource(call.connection, (String) call.parameter(1), (byte[]) call.parameter(2))
          ? "TRUE" : "FALSE");
    } else if (delete.find()) {
      XmlDb.delete(call.connection, (String) call.parameter(1), Integer.parseInt(delete.group(1)));
    } else if (sql.contains("DBMS_XDB.renameResource")) {
      XmlDb.rename(call.connection, (String) call.parameter(1), (String) call.parameter(2),
          (String) call.parameter(3));
    } else if (register.find()) {
      registerSchema(call, (String) call.parameter(1), (String) call.parameter(2),
          Boolean.parseBoolean(register.group(1)));
    } else if (sql.contains("DBMS_XMLSchema.deleteSchema")) {
      String url = (String) call.parameter(1);
      if (call.update("DELETE FROM SYS.ALL_XML_SCHEMAS WHERE SCHEMA_URL = ? AND LOCAL = (SELECT MAX(LOCAL)"
          + " FROM SYS.ALL_XML_SCHEMAS WHERE SCHEMA_URL = ?)", url, url) == 0) {
        throw new SQLException("ORA-31000: Resource '" + url + "' is not an XDB schema document", "99999", 31000);
      }
    } else {
      call.sql = rewrite(sql);
      return null;
    }
    return 0;
  }

  /**
   * <code>DBMS_XMLSCHEMA.registerSchema</code>: the document must be an XML Schema, and no schema of the same scope
   * may be registered under the URL.
   */
  private static void registerSchema(Call call, String url, String document, boolean local) throws SQLException {
    String root = XmlDb.parse(document).getDocumentElement().getNamespaceURI();
    if (!"http://www.w3.org/2001/XMLSchema".equals(root)) {
      throw new SQLException("ORA-31154: invalid XML document: not an XML Schema", "99999", 31154);
    }
    if (call.query("SELECT 1 FROM SYS.ALL_XML_SCHEMAS WHERE SCHEMA_URL = ? AND LOCAL = ?", url,
        local ? "YES" : "NO").next()) {
      throw new SQLException("ORA-31085: schema \"" + url + "\" already registered", "99999", 31085);
    }
    call.update("INSERT INTO SYS.ALL_XML_SCHEMAS (SCHEMA_URL, LOCAL, SCHEMA) VALUES (?, ?, ?)", url,
        local ? "YES" : "NO", document);
  }

  /**
   * @return The query in H2's terms: Oracle's functions and pseudo-columns named as the stand-in's.
   */
  static String rewrite(String sql) {
    String rewritten = XMLQUERY.matcher(sql).replaceAll("CAST(XDB_XMLQUERY($1) AS CLOB)");
    rewritten = EXTRACT.matcher(rewritten).replaceAll("CAST(XDB_EXTRACT($1) AS CLOB)");
    Matcher column = COLUMN_CLOB.matcher(rewritten);
    StringBuilder text = new StringBuilder();
    while (column.find()) {
      String label = (column.group(1).toUpperCase() + "." + column.group(2) + ".GETCLOBVAL()").replace("\"", "\"\"");
      column.appendReplacement(text, Matcher.quoteReplacement(
          "CAST(" + column.group(1) + "." + column.group(2) + " AS CLOB) AS \"" + label + "\""));
    }
    rewritten = column.appendTail(text).toString();
    return rewritten.replaceAll("(?i)\\bextractValue\\(", "XDB_EXTRACTVALUE(")
        .replaceAll("(?i)\\bextract\\(", "XDB_EXTRACT(")
        .replaceAll("(?i)\\bupdateXML\\(", "XDB_UPDATEXML(")
        .replaceAll("(?i)\\bequals_path\\(res,", "XDB_EQUALS_PATH(ANY_PATH,")
        .replaceAll("(?i)\\bunder_path\\(res,", "XDB_UNDER_PATH(ANY_PATH,")
        .replaceAll("(?i)\\bXMLType\\(", "XDB_XMLTYPE(")
        .replaceAll("(?i)\"ROWID\"|\\bROWID\\b", "_ROWID_");
  }

  @Override
  protected Class<?> statementType(Class<?> type) {
    return type == CallableStatement.class ? OracleCallableStatement.class
        : type == PreparedStatement.class ? OraclePreparedStatement.class : type;
  }

  /**
   * The connection is its own physical connection, and creates the temporary large objects.
   */
  @Override
  protected Object answer(Connection connection, Method method, Object[] args) throws SQLException {
    switch (method.getName()) {
      case "physicalConnectionWithin":
        return connection;
      case "createClobDBAccess":
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ClobDBAccess.class},
            (proxy, m, a) -> m.getName().equals("createTemporaryClob") ? new TemporaryClob() : null);
      case "createBlobDBAccess":
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {BlobDBAccess.class},
            (proxy, m, a) -> m.getName().equals("createTemporaryBlob") ? new TemporaryBlob() : null);
      default:
        return super.answer(connection, method, args);
    }
  }

  /**
   * The users' schemas (not H2's own), and the columns of the tables as Oracle names their types:
   * <code>XMLTYPE</code> for the xml columns.
   */
  @Override
  protected DatabaseMetaData readMetaData(Connection h2, DatabaseMetaData metaData) {
    return (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {DatabaseMetaData.class}, (proxy, method, args) -> {
          if (method.getName().equals("getSchemas") && (args == null || args.length == 0)) {
            return h2.createStatement().executeQuery("SELECT SCHEMA_NAME AS TABLE_SCHEM, CATALOG_NAME AS"
                + " TABLE_CATALOG FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME NOT IN ('INFORMATION_SCHEMA',"
                + " 'PUBLIC') ORDER BY SCHEMA_NAME");
          }
          if (method.getName().equals("getColumns")) {
            PreparedStatement statement = h2.prepareStatement("SELECT TABLE_CATALOG AS TABLE_CAT,"
                + " TABLE_SCHEMA AS TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, COALESCE(DOMAIN_NAME, DATA_TYPE) AS TYPE_NAME,"
                + " ORDINAL_POSITION FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA LIKE ? AND TABLE_NAME LIKE ?"
                + " AND COLUMN_NAME LIKE ? ORDER BY TABLE_SCHEMA, TABLE_NAME, ORDINAL_POSITION");
            for (int i = 1; i <= 3; i++) {
              statement.setString(i, args[i] == null ? "%" : (String) args[i]);
            }
            statement.closeOnCompletion();
            return statement.executeQuery();
          }
          return method.invoke(metaData, args);
        });
  }

  /**
   * A temporary CLOB, kept in memory.
   */
  static class TemporaryClob extends CLOB {

    private final StringBuilder text = new StringBuilder();

    @Override
    public void open(int mode) {
    }

    @Override
    public void close() {
    }

    @Override
    public void freeTemporary() {
    }

    @Override
    public Writer getCharacterOutputStream() {
      return new Writer() {
        @Override
        public void write(char[] buffer, int offset, int length) {
          text.append(buffer, offset, length);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
      };
    }

    @Override
    public long length() {
      return text.length();
    }

    @Override
    public String getSubString(long position, int length) {
      return text.substring((int) position - 1, (int) position - 1 + length);
    }

    @Override
    public Reader getCharacterStream() {
      return new StringReader(text.toString());
    }
  }

  /**
   * A temporary BLOB, kept in memory.
   */
  static class TemporaryBlob extends BLOB {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    @Override
    public OutputStream getBinaryOutputStream() {
      return bytes;
    }

    @Override
    public void freeTemporary() {
    }

    @Override
    public long length() {
      return bytes.size();
    }

    @Override
    public byte[] getBytes(long position, int length) {
      return Arrays.copyOfRange(bytes.toByteArray(), (int) position - 1, (int) position - 1 + length);
    }
  }
}
