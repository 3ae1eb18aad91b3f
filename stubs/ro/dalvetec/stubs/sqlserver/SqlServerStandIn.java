package ro.dalvetec.stubs.sqlserver;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.h2.tools.SimpleResultSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

import ro.dalvetec.stubs.jdbc.StandInDriver;

/**
 * STAND-IN, NOT MICROSOFT SQL SERVER NOR ITS DRIVER: a JDBC driver for local runs and tests of the SQL Server
 * connector, since no SQL Server can run here. Its URL <code>jdbc:sqlserverstandin:FOLDER/NAME</code> names the
 * connection's database, an H2 file; the other H2 files of the folder are the server's other databases
 * (<code>CREATE DATABASE</code> adds one). What a process stores the next one finds: the databases (the catalogs),
 * their schemas and tables (columns of type <code>xml</code> are H2 CLOBs, described as SQL Server's driver describes
 * xml: type -16, name "xml"), and their XML schema collections in <code>sys.xml_schema_collections</code>,
 * <code>sys.xml_schema_namespaces</code> (with each namespace's schema document) and the view <code>sys.schemas</code>.
 * It answers the statements the connector sends: batches of statements separated by ';', <code>USE</code>,
 * <code>DB_NAME()</code>, <code>EXEC('...')</code> (its <code>USE</code> lasts for the literal only), catalog views
 * qualified by a database, <code>CREATE</code>/<code>ALTER ... ADD</code>/<code>DROP XML SCHEMA COLLECTION</code>,
 * <code>xml_schema_namespace(schema, collection, namespace)</code> and the xml method
 * <code>col.query('XQuery')</code> (evaluated by Saxon-HE); the rest goes to H2 in its MSSQLServer mode.
 *
 * <p><code>main(URL, FILE)</code> runs a script of such statements, as <code>sqlcmd</code> would.
 */
public class SqlServerStandIn extends StandInDriver {

  private static final String XSD = "http://www.w3.org/2001/XMLSchema";

  private static final String NAME = "(?:\"(?:[^\"]|\"\")+\"|\\[[^\\]]+\\]|[\\w@#$]+)";

  private static final Pattern EXEC = Pattern.compile("(?is)\\s*exec\\s*\\(\\s*'(.*)'\\s*\\)\\s*");

  private static final Pattern USE = Pattern.compile("(?is)\\s*use\\s+(" + NAME + ")(.*)");

  private static final Pattern DDL = Pattern.compile("(?is)\\s*(create|alter|drop)\\s+xml\\s+schema\\s+collection\\s+("
      + NAME + ")(?:\\s*\\.\\s*(" + NAME + "))?\\s*(?:(?:as|add)\\s+(\\?|N?'(?:[^']|'')*'))?\\s*");

  private static final Pattern SCHEMA_NAMESPACE = Pattern.compile(
      "(?is)\\s*select\\s+xml_schema_namespace\\s*\\(\\s*N?'((?:[^']|'')*)'\\s*,\\s*N?'((?:[^']|'')*)'\\s*,\\s*N?'((?:[^']|'')*)'\\s*\\)\\s*");

  private static final Pattern CREATE_DATABASE = Pattern.compile("(?is)\\s*create\\s+database\\s+(" + NAME + ")\\s*");

  private static final Pattern CATALOG_VIEW = Pattern.compile("(?i)(" + NAME + ")\\s*\\.\\s*(?:\"sys\"|\\[sys\\]|sys)\\s*\\.");

  private static final String H2_SETTINGS = ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";

  /**
   * The databases each connection reaches, by its H2 connection.
   */
  private static final Map<Connection, Databases> DATABASES = Collections.synchronizedMap(new WeakHashMap<>());

  private static final Pattern QUERY_METHOD = Pattern.compile("(?i)([\\w.\\[\\]\"]+)\\.query\\s*\\(\\s*N?('(?:[^']|'')*')\\s*\\)");

  static {
    register(new SqlServerStandIn());
  }

  public SqlServerStandIn() {
    super("jdbc:sqlserverstandin:", H2_SETTINGS);
  }

  /**
   * The databases of one connection: its own (the URL's file) and the other H2 files of its folder, and the one its
   * statements use now.
   */
  private class Databases {

    private final Connection own;

    private final File folder;

    private final Map<String, Connection> others = new HashMap<>();

    String current;

    Databases(Connection own) throws SQLException {
      this.own = own;
      this.current = own.getCatalog();
      String url = own.getMetaData().getURL();
      this.folder = new File(url.substring("jdbc:h2:".length()).split(";")[0]).getParentFile();
    }

    /**
     * @throws SQLException If there is no database of that name.
     */
    Connection get(String name) throws SQLException {
      if (name.equalsIgnoreCase(own.getCatalog())) {
        return own;
      }
      for (String database : names()) {
        if (database.equalsIgnoreCase(name)) {
          return create(database);
        }
      }
      throw new SQLException("Database '" + name + "' does not exist. Make sure that the name is entered correctly.",
          "S0001", 911);
    }

    Connection create(String name) throws SQLException {
      Connection connection = others.get(name.toLowerCase());
      if (connection == null) {
        connection = DriverManager.getConnection("jdbc:h2:" + new File(folder, name).getAbsolutePath() + H2_SETTINGS,
            "sa", "");
        initialize(connection);
        others.put(name.toLowerCase(), connection);
      }
      return connection;
    }

    List<String> names() {
      List<String> names = new ArrayList<>();
      for (String file : folder.list()) {
        if (file.endsWith(".mv.db")) {
          names.add(file.substring(0, file.length() - ".mv.db".length()));
        }
      }
      names.sort(String.CASE_INSENSITIVE_ORDER);
      return names;
    }
  }

  private Databases databases(Connection h2) throws SQLException {
    synchronized (DATABASES) {
      Databases databases = DATABASES.get(h2);
      if (databases == null) {
        databases = new Databases(h2);
        DATABASES.put(h2, databases);
      }
      return databases;
    }
  }

  /**
   * The databases are the catalogs; a catalog's objects are read in its database.
   */
  @Override
  protected DatabaseMetaData readMetaData(Connection h2, DatabaseMetaData metaData) throws SQLException {
    Databases databases = databases(h2);
    return (DatabaseMetaData) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {DatabaseMetaData.class}, (proxy, method, args) -> {
          if (method.getName().equals("getCatalogs")) {
            SimpleResultSet catalogs = new SimpleResultSet();
            catalogs.addColumn("TABLE_CAT", Types.VARCHAR, 0, 0);
            databases.names().forEach(catalogs::addRow);
            return catalogs;
          }
          DatabaseMetaData target = args != null && args.length > 1 && args[0] instanceof String
              ? databases.get((String) args[0]).getMetaData() : metaData;
          try {
            return method.invoke(target, args);
          } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
          }
        });
  }

  /**
   * Runs a script on a database of the stand-in.
   *
   * @param args The URL and the script's file.
   */
  public static void main(String[] args) throws Exception {
    try (Connection c = DriverManager.getConnection(args[0]); Statement s = c.createStatement()) {
      s.execute(Files.readString(Path.of(args[1])));
    }
  }

  @Override
  protected void initialize(Connection h2) throws SQLException {
    try (Statement s = h2.createStatement()) {
      s.execute("CREATE SCHEMA IF NOT EXISTS sys");
      s.execute("CREATE SCHEMA IF NOT EXISTS dbo");
      s.execute("SET SCHEMA dbo");
      // The xml domain is a plain CLOB, so a value stored in an xml column is never checked to be
      // well-formed, unlike SQL Server, which rejects malformed XML in an xml column.
      s.execute("CREATE DOMAIN IF NOT EXISTS dbo.xml AS CHARACTER LARGE OBJECT");
      s.execute("CREATE TABLE IF NOT EXISTS sys.xml_schema_collections (xml_collection_id INT GENERATED BY DEFAULT AS IDENTITY"
          + " PRIMARY KEY, schema_id VARCHAR NOT NULL, name VARCHAR NOT NULL)");
      s.execute("CREATE TABLE IF NOT EXISTS sys.xml_schema_namespaces (xml_collection_id INT NOT NULL,"
          + " name VARCHAR NOT NULL, schema_document CHARACTER LARGE OBJECT NOT NULL)");
      // Here schema_id is the schema's name, a VARCHAR, and sys.xml_schema_collections.schema_id
      // holds that name too, unlike SQL Server, where schema_id is an int.
      s.execute("CREATE OR REPLACE VIEW sys.schemas AS SELECT SCHEMA_NAME AS schema_id, SCHEMA_NAME AS name"
          + " FROM INFORMATION_SCHEMA.SCHEMATA");
      s.execute("CREATE ALIAS IF NOT EXISTS xml_query FOR '" + SqlServerStandIn.class.getName() + ".query'");
    }
  }

  @Override
  protected Object execute(Call call) throws SQLException {
    Databases databases = databases(call.connection);
    Matcher exec = EXEC.matcher(call.sql);
    List<String> statements = split(exec.matches() ? exec.group(1).replace("''", "'") : call.sql);
    String sql = statements.size() == 1 ? statements.get(0) : "";
    if (!exec.matches() && statements.size() == 1 && !USE.matcher(sql).matches() && !DDL.matcher(sql).matches()
        && !SCHEMA_NAMESPACE.matcher(sql).matches() && !CREATE_DATABASE.matcher(sql).matches()
        && target(databases, sql) == call.connection) {
      call.sql = rewrite(sql);
      return null;
    }
    String current = databases.current;
    try {
      Object answer = 0;
      for (String statement : statements) {
        answer = statement(call, databases, statement, statements.size() == 1 ? call.parameters.toArray() : new Object[0]);
      }
      return answer;
    } finally {
      if (exec.matches()) {
        databases.current = current;
      }
    }
  }

  /**
   * Splits a batch at the ';' outside quotes, and after the name of each USE.
   */
  private static List<String> split(String batch) {
    List<String> statements = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    char quote = 0;
    for (char c : (batch + ";").toCharArray()) {
      if (quote == 0 && c == ';') {
        String sql = current.toString();
        current.setLength(0);
        for (Matcher use = USE.matcher(sql); use.matches(); use = USE.matcher(sql)) {
          statements.add("USE " + use.group(1));
          sql = use.group(2);
        }
        if (!sql.isBlank()) {
          statements.add(sql.trim());
        }
        continue;
      }
      quote = quote == 0 && (c == '\'' || c == '"' || c == '[') ? (c == '[' ? ']' : c) : quote == c ? 0 : quote;
      current.append(c);
    }
    return statements;
  }

  private Object statement(Call call, Databases databases, String sql, Object[] parameters) throws SQLException {
    Matcher m = USE.matcher(sql);
    if (m.matches()) {
      databases.get(unquote(m.group(1)));
      databases.current = unquote(m.group(1));
      return 0;
    }
    m = CREATE_DATABASE.matcher(sql);
    if (m.matches()) {
      // A database that already exists is just opened, so CREATE DATABASE on a name already
      // present gives no error here, unlike SQL Server, which fails.
      databases.create(unquote(m.group(1)));
      return 0;
    }
    Connection db = target(databases, sql);
    m = DDL.matcher(sql);
    if (m.matches()) {
      String schema = m.group(3) == null ? "dbo" : unquote(m.group(2));
      String name = unquote(m.group(3) == null ? m.group(2) : m.group(3));
      String value = m.group(4);
      Object content = value == null ? null : value.equals("?") ? call.parameter(1)
          : value.replaceFirst("^N?'", "").replaceFirst("'$", "").replace("''", "'");
      return collection(db, m.group(1).toLowerCase(), schema, name, content);
    }
    m = SCHEMA_NAMESPACE.matcher(sql);
    if (m.matches()) {
      Integer id = collectionId(db, m.group(1).replace("''", "'"), m.group(2).replace("''", "'"));
      String namespace = m.group(3).replace("''", "'");
      ResultSet rs = select(db, "SELECT schema_document FROM sys.xml_schema_namespaces WHERE xml_collection_id = ?"
          + " AND name = ?", id, namespace);
      if (!rs.isBeforeFirst()) {
        rs.close();
        throw new SQLException("The namespace '" + namespace + "' is not in the XML schema collection.", "S0001", 6314);
      }
      return rs;
    }
    String rewritten = rewrite(sql);
    return rewritten.trim().toUpperCase().startsWith("SELECT") ? select(db, rewritten, parameters)
        : (Object) update(db, rewritten, parameters);
  }

  /**
   * @return The database a statement reads: the one its catalog views are qualified with, else the current one.
   */
  private static Connection target(Databases databases, String sql) throws SQLException {
    Matcher qualified = CATALOG_VIEW.matcher(sql);
    return databases.get(qualified.find() ? unquote(qualified.group(1)) : databases.current);
  }

  private static ResultSet select(Connection db, String sql, Object... values) throws SQLException {
    PreparedStatement statement = db.prepareStatement(sql);
    statement.closeOnCompletion();
    for (int i = 0; i < values.length; i++) {
      statement.setObject(i + 1, values[i]);
    }
    return statement.executeQuery();
  }

  private static int update(Connection db, String sql, Object... values) throws SQLException {
    try (PreparedStatement statement = db.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        statement.setObject(i + 1, values[i]);
      }
      return statement.executeUpdate();
    }
  }

  /**
   * @return The statement in H2's words: <code>DB_NAME()</code> and the xml method <code>query</code>.
   */
  private static String rewrite(String sql) {
    sql = sql.replaceAll("(?i)\\bdb_name\\s*\\(\\s*\\)", "DATABASE()");
    return QUERY_METHOD.matcher(sql).replaceAll("xml_query($1, $2)");
  }

  private static String unquote(String name) {
    return name.startsWith("\"") ? name.substring(1, name.length() - 1).replace("\"\"", "\"")
        : name.startsWith("[") ? name.substring(1, name.length() - 1) : name;
  }

  /**
   * @return The id of a schema's XML schema collection.
   * @throws SQLException If it has none of that name.
   */
  private static Integer collectionId(Connection db, String schema, String name) throws SQLException {
    try (ResultSet rs = select(db, "SELECT xml_collection_id FROM sys.xml_schema_collections"
        + " WHERE UPPER(schema_id) = UPPER(?) AND UPPER(name) = UPPER(?)", schema, name)) {
      if (!rs.next()) {
        throw new SQLException("Reference to an undefined XML schema collection '" + schema + "." + name + "'.",
            "S0001", 2797);
      }
      return rs.getInt(1);
    }
  }

  /**
   * Creates a collection, adds documents to one, or drops one.
   */
  private static Object collection(Connection db, String verb, String schema, String name, Object content)
      throws SQLException {
    if (verb.equals("create")) {
      String owner;
      try (ResultSet rs = select(db, "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA"
          + " WHERE UPPER(SCHEMA_NAME) = UPPER(?)", schema)) {
        if (!rs.next()) {
          throw new SQLException("The specified schema name \"" + schema + "\" either does not exist or you do not"
              + " have permission to use it.", "S0001", 2760);
        }
        owner = rs.getString(1);
      }
      try (ResultSet rs = select(db, "SELECT 1 FROM sys.xml_schema_collections WHERE UPPER(schema_id) = UPPER(?)"
          + " AND UPPER(name) = UPPER(?)", owner, name)) {
        if (rs.next()) {
          throw new SQLException("There is already an object named '" + name + "' in the database.", "S0001", 2714);
        }
      }
      Map<String, Element> documents = schemaDocuments(content);
      update(db, "INSERT INTO sys.xml_schema_collections (schema_id, name) VALUES (?, ?)", owner, name);
      add(db, collectionId(db, owner, name), documents);
    } else if (verb.equals("alter")) {
      Integer id = collectionId(db, schema, name);
      add(db, id, schemaDocuments(content));
    } else {
      Integer id = collectionId(db, schema, name);
      // Dropping does not check whether an xml column still uses the collection, unlike SQL
      // Server, which refuses to drop a collection that is in use.
      update(db, "DELETE FROM sys.xml_schema_namespaces WHERE xml_collection_id = ?", id);
      update(db, "DELETE FROM sys.xml_schema_collections WHERE xml_collection_id = ?", id);
    }
    return 0;
  }

  /**
   * Adds schema documents to a collection: a namespace it holds already gets the new document's components.
   */
  private static void add(Connection db, Integer id, Map<String, Element> documents) throws SQLException {
    for (Map.Entry<String, Element> document : documents.entrySet()) {
      Element schema = document.getValue();
      try (ResultSet rs = select(db, "SELECT schema_document FROM sys.xml_schema_namespaces"
          + " WHERE xml_collection_id = ? AND name = ?", id, document.getKey())) {
        if (rs.next()) {
          Element stored = schemaDocuments(rs.getString(1)).get(document.getKey());
          for (Node child = schema.getFirstChild(); child != null; child = child.getNextSibling()) {
            stored.appendChild(stored.getOwnerDocument().importNode(child, true));
          }
          update(db, "UPDATE sys.xml_schema_namespaces SET schema_document = ? WHERE xml_collection_id = ?"
              + " AND name = ?", text(stored), id, document.getKey());
          continue;
        }
      }
      update(db, "INSERT INTO sys.xml_schema_namespaces (xml_collection_id, name, schema_document)"
          + " VALUES (?, ?, ?)", id, document.getKey(), text(schema));
    }
  }

  /**
   * @param content The schema documents, one after another: bytes (in the encoding their declaration or byte order
   *          mark gives, UTF-8 otherwise) or text. A declaration may only open the whole.
   * @return The documents' <code>xs:schema</code> elements by target namespace ("" for none).
   */
  private static Map<String, Element> schemaDocuments(Object content) throws SQLException {
    String text;
    if (content instanceof byte[]) {
      byte[] bytes = (byte[]) content;
      Matcher declared = Pattern.compile("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([\\w.:-]+)[\"']")
          .matcher(new String(bytes, StandardCharsets.ISO_8859_1));
      Charset charset = bytes.length > 1 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE
          ? StandardCharsets.UTF_16LE : bytes.length > 1 && (bytes[0] & 0xFF) == 0xFE ? StandardCharsets.UTF_16BE
          : declared.find() ? Charset.forName(declared.group(1)) : StandardCharsets.UTF_8;
      text = new String(bytes, charset).replaceFirst("^\uFEFF", "");
    } else if (content != null) {
      text = content.toString();
    } else {
      throw new SQLException("An XML schema collection needs schema documents.", "S0001", 2306);
    }
    Map<String, Element> documents = new LinkedHashMap<>();
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Document all = factory.newDocumentBuilder().parse(new InputSource(
          new StringReader("<all>" + text.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "") + "</all>")));
      for (Node n = all.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element) {
          if (!XSD.equals(n.getNamespaceURI()) || !"schema".equals(n.getLocalName())) {
            throw new SQLException("Invalid XML schema: <" + n.getNodeName() + "> is not an xs:schema.", "S0001", 2306);
          }
          String namespace = ((Element) n).getAttribute("targetNamespace");
          Element previous = documents.putIfAbsent(namespace, (Element) n);
          while (previous != null && n.getFirstChild() != null) {
            previous.appendChild(n.getFirstChild());
          }
        }
      }
    } catch (SQLException e) {
      throw e;
    } catch (Exception e) {
      throw new SQLException("XML parsing: " + e.getMessage(), "S0001", 9400, e);
    }
    if (documents.isEmpty()) {
      throw new SQLException("An XML schema collection needs schema documents.", "S0001", 2306);
    }
    return documents;
  }

  private static String text(Element element) throws SQLException {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter out = new StringWriter();
      transformer.transform(new DOMSource(element), new StreamResult(out));
      return out.toString();
    } catch (Exception e) {
      throw new SQLException(e.getMessage(), e);
    }
  }

  /**
   * The xml method <code>query</code>: the XQuery evaluated with the xml value as its context item.
   *
   * @return The result's items serialized one after another, <code>null</code> for a <code>null</code> value.
   */
  public static Clob query(Connection connection, String xml, String xquery) throws SQLException {
    if (xml == null) {
      return null;
    }
    Processor processor = new Processor(false);
    StringBuilder result = new StringBuilder();
    try {
      XQueryEvaluator evaluator = processor.newXQueryCompiler().compile(xquery).load();
      evaluator.setContextItem(processor.newDocumentBuilder().build(
          new javax.xml.transform.stream.StreamSource(new StringReader(xml))));
      for (XdmItem item : evaluator.evaluate()) {
        result.append(item instanceof XdmNode ? item.toString() : (result.length() > 0 ? " " : "")
            + item.getStringValue());
      }
    } catch (Exception e) {
      throw new SQLException("XQuery: " + e.getMessage(), "S0001", 2389, e);
    }
    Clob clob = connection.createClob();
    clob.setString(1, result.toString());
    return clob;
  }

  /**
   * xml values (H2 CLOBs) are read as text.
   */
  @Override
  protected Object readValue(ResultSet h2, int column) throws SQLException {
    Object value = h2.getObject(column);
    return value instanceof Clob ? ((Clob) value).getSubString(1, (int) ((Clob) value).length()) : value;
  }

  /**
   * xml columns (H2 CLOBs) are described as SQL Server's driver describes them: type -16, name "xml".
   */
  @Override
  protected ResultSetMetaData readMetaData(ResultSet h2) throws SQLException {
    ResultSetMetaData md = h2.getMetaData();
    return (ResultSetMetaData) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ResultSetMetaData.class}, (proxy, method, args) -> {
          // Every H2 CLOB column is described as xml, not only the columns of the xml domain,
          // unlike SQL Server's driver, which gives type -16 and the name "xml" only to xml
          // columns.
          boolean xml = args != null && args.length == 1 && args[0] instanceof Integer
              && md.getColumnType((Integer) args[0]) == Types.CLOB;
          if (xml && method.getName().equals("getColumnType")) {
            return Types.LONGNVARCHAR;
          } else if (xml && method.getName().equals("getColumnTypeName")) {
            return "xml";
          }
          try {
            return method.invoke(md, args);
          } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
          }
        });
  }
}
