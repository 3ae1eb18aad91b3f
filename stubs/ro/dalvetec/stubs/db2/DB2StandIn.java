/*
 * Imitates a DB2 server and IBM's driver on an H2 database file: it answers only the XML schema
 * repository procedures, COMMENT ON and DROP XSROBJECT, and XQUERY itself, and hands every other
 * statement to H2 after rewriting XMLVALIDATE and CAST(? AS XML).
 */
package ro.dalvetec.stubs.db2;

import com.ibm.db2.jcc.DB2Connection;
import com.ibm.db2.jcc.DB2Xml;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SequenceType;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;

import org.h2.tools.SimpleResultSet;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.stubs.jdbc.StandInDriver;

/**
 * STAND-IN, NOT IBM's DRIVER AND NO DB2 SERVER: a plain local stand-in for a DB2 server, which cannot run here, on
 * the stand-in JDBC base (an H2 database file). Settings: driver <code>ro.dalvetec.stubs.db2.DB2StandIn</code>, URL
 * <code>jdbc:db2-standin:PATH</code>, PATH being the database file on this machine.
 * <ul>
 * <li>It keeps the XML schema repository's catalog, <code>SYSCAT.XSROBJECTS</code>,
 * <code>XSROBJECTCOMPONENTS</code> and <code>XSROBJECTHIERARCHIES</code>, and the tables; a column of the type
 * <code>XML</code> (an H2 domain) holds well-formed XML documents.</li>
 * <li>It answers <code>CALL SYSPROC.XSR_REGISTER</code>, <code>XSR_ADDSCHEMADOC</code> and <code>XSR_COMPLETE</code>
 * (the schema's documents are compiled by the JDK's XML Schema validator), <code>COMMENT ON XSROBJECT</code>,
 * <code>DROP XSROBJECT</code>, and <code>XQUERY</code> (run by Saxon-HE, with <code>db2-fn:xmlcolumn</code> and
 * <code>db2-fn:sqlquery</code>).</li>
 * <li>It rewrites <code>XMLVALIDATE(... ACCORDING TO XMLSCHEMA ID S.N)</code> into a call of its validator and
 * <code>CAST(? AS XML)</code> into the parameter; a parameter given as bytes that hold an XML document is taken as
 * that document, read in the encoding it declares. H2 runs the rest (<code>VALUES</code>, queries, updates).</li>
 * <li>Its connections are <code>com.ibm.db2.jcc.DB2Connection</code>s (whose own methods it does not support), and
 * XML values are read as <code>com.ibm.db2.jcc.DB2Xml</code>, of the JDBC type <code>SQLXML</code>.</li>
 * </ul>
 * Its <code>main</code> runs SQL statements against a database, as DB2's command line would:
 * <code>DB2StandIn PATH "CREATE TABLE ..." ...</code>.
 */
public class DB2StandIn extends StandInDriver {

  static {
    register(new DB2StandIn());
  }

  private static final String NAME = "(\"(?:[^\"]|\"\")+\"|[A-Za-z_][A-Za-z0-9_$#@]*)";

  /**
   * Only the qualified form SYSPROC.XSR_... is recognized here; DB2 also resolves an unqualified
   * CALL XSR_REGISTER through its SQL path, but this stub passes that form on to H2.
   */
  private static final Pattern CALL = Pattern.compile("CALL\\s+SYSPROC\\.(XSR_\\w+)\\s*\\((.*)\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private static final Pattern COMMENT = Pattern.compile(
      "COMMENT\\s+ON\\s+XSROBJECT\\s+" + NAME + "\\s*\\.\\s*" + NAME + "\\s+IS\\s+'((?:[^']|'')*)'", Pattern.CASE_INSENSITIVE);

  private static final Pattern DROP = Pattern.compile("DROP\\s+XSROBJECT\\s+" + NAME + "\\s*\\.\\s*" + NAME, Pattern.CASE_INSENSITIVE);

  private static final Pattern XQUERY = Pattern.compile("XQUERY\\s(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private static final Pattern VALIDATE = Pattern.compile("XMLVALIDATE\\s*\\(\\s*(?:DOCUMENT\\s+)?(.+?)\\s+ACCORDING\\s+TO\\s+XMLSCHEMA\\s+ID\\s+"
      + NAME + "\\s*\\.\\s*" + NAME + "\\s*\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private static final Pattern CAST = Pattern.compile("CAST\\s*\\(\\s*\\?\\s+AS\\s+XML\\s*\\)", Pattern.CASE_INSENSITIVE);

  private static final String DB2_FN = "http://www.ibm.com/xmlns/prod/db2/functions";

  public DB2StandIn() {
    // The empty H2 settings leave H2 in its own mode rather than MODE=DB2, so statements not
    // answered here run with H2's syntax and behaviour, not DB2's.
    super("jdbc:db2-standin:", "", DB2Connection.class);
  }

  /**
   * Runs SQL statements against a stand-in database and prints what they give.
   *
   * @param args The database file, then the statements.
   */
  public static void main(String[] args) throws SQLException {
    runStatements("jdbc:db2-standin:" + args[0], Arrays.copyOfRange(args, 1, args.length));
  }

  @Override
  protected void initialize(Connection h2) throws SQLException {
    try (Statement s = h2.createStatement()) {
      for (String schema : new String[] {"SYSCAT", "SYSIBM", "SYSPROC", "NULLID", "SQLJ"}) {
        s.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
      }
      s.execute("CREATE SEQUENCE IF NOT EXISTS SYSCAT.XSRIDS");
      // These catalog entries are ordinary writable tables with only some of DB2's columns (no
      // owner, for instance), whereas DB2's SYSCAT objects are read-only views.
      s.execute("CREATE TABLE IF NOT EXISTS SYSCAT.XSROBJECTS(OBJECTID BIGINT PRIMARY KEY, OBJECTSCHEMA VARCHAR(128) NOT NULL,"
          + " OBJECTNAME VARCHAR(128) NOT NULL, TARGETNAMESPACE VARCHAR(1001), SCHEMALOCATION VARCHAR(1001),"
          + " OBJECTTYPE CHAR(1) NOT NULL, STATUS CHAR(1) NOT NULL, DECOMPOSITION CHAR(1), REMARKS VARCHAR(254))");
      s.execute("CREATE TABLE IF NOT EXISTS SYSCAT.XSROBJECTCOMPONENTS(OBJECTID BIGINT NOT NULL, OBJECTSCHEMA VARCHAR(128),"
          + " OBJECTNAME VARCHAR(128), COMPONENTID BIGINT PRIMARY KEY, TARGETNAMESPACE VARCHAR(1001),"
          + " SCHEMALOCATION VARCHAR(1001), COMPONENT BLOB)");
      s.execute("CREATE TABLE IF NOT EXISTS SYSCAT.XSROBJECTHIERARCHIES(OBJECTID BIGINT NOT NULL, COMPONENTID BIGINT NOT NULL,"
          + " HTYPE CHAR(1) NOT NULL)");
      s.execute("CREATE ALIAS IF NOT EXISTS SYSCAT.XMLPARSE FOR '" + DB2StandIn.class.getName() + ".parse'");
      // An XML column here is a CLOB that is checked only for well-formedness and keeps the text
      // as it was given, unlike DB2, which stores XML in a parsed form.
      s.execute("CREATE DOMAIN IF NOT EXISTS PUBLIC.XML AS CLOB CHECK (SYSCAT.XMLPARSE(VALUE))");
      s.execute("CREATE ALIAS IF NOT EXISTS SYSCAT.XMLVALIDATE FOR '" + DB2StandIn.class.getName() + ".validate'");
    }
  }

  @Override
  protected Object execute(Call call) throws SQLException {
    String sql = call.sql.trim();
    Matcher m;
    if ((m = CALL.matcher(sql)).matches()) {
      return procedure(call, m.group(1).toUpperCase(), arguments(call, m.group(2)));
    } else if ((m = COMMENT.matcher(sql)).matches()) {
      return found(call.update("UPDATE SYSCAT.XSROBJECTS SET REMARKS=? WHERE OBJECTSCHEMA=? AND OBJECTNAME=?",
          m.group(3).replace("''", "'"), name(m.group(1)), name(m.group(2))), m.group(1) + "." + m.group(2));
    } else if ((m = DROP.matcher(sql)).matches()) {
      long id = objectId(call, name(m.group(1)), name(m.group(2)), null);
      call.update("DELETE FROM SYSCAT.XSROBJECTHIERARCHIES WHERE OBJECTID=?", id);
      call.update("DELETE FROM SYSCAT.XSROBJECTCOMPONENTS WHERE OBJECTID=?", id);
      return call.update("DELETE FROM SYSCAT.XSROBJECTS WHERE OBJECTID=?", id);
    } else if ((m = XQUERY.matcher(sql)).matches()) {
      SimpleResultSet result = new SimpleResultSet();
      result.addColumn("1", Types.SQLXML, "XML", 0, 0);
      for (String item : evaluateXQuery(m.group(1), Map.of("db2-fn", DB2_FN), processor -> functions(call, processor))) {
        result.addRow(xml(item));
      }
      return result;
    }
    m = VALIDATE.matcher(CAST.matcher(sql).replaceAll("?"));
    StringBuilder rewritten = new StringBuilder();
    while (m.find()) {
      m.appendReplacement(rewritten, Matcher.quoteReplacement("SYSCAT.XMLVALIDATE(" + m.group(1) + ", ?, ?)"));
      int at = (int) rewritten.chars().filter(c -> c == '?').count() - 2;
      call.parameters.addAll(Math.min(at, call.parameters.size()), List.of(name(m.group(2)), name(m.group(3))));
    }
    m.appendTail(rewritten);
    call.sql = rewritten.toString();
    for (int i = 0; i < call.parameters.size(); i++) {
      if (call.parameters.get(i) instanceof byte[]) {
        String text = text((byte[]) call.parameters.get(i));
        call.parameters.set(i, text == null ? call.parameters.get(i) : text);
      }
    }
    return null;
  }

  /**
   * @return The arguments of a call: its parameters in the places of its markers, and its literals.
   */
  private static List<Object> arguments(Call call, String list) {
    List<Object> arguments = new ArrayList<>();
    int parameter = 1;
    for (String argument : list.split(",")) {
      argument = argument.trim();
      // Each argument must be a parameter marker, a quoted string, NULL or an integer; anything
      // else makes Long.valueOf throw NumberFormatException, whereas DB2 accepts general
      // expressions as CALL arguments.
      arguments.add(argument.equals("?") ? call.parameter(parameter++)
          : argument.startsWith("'") ? argument.substring(1, argument.length() - 1).replace("''", "'")
          : argument.equalsIgnoreCase("NULL") ? null : Long.valueOf(argument));
    }
    return arguments;
  }

  private static int procedure(Call call, String procedure, List<Object> args) throws SQLException {
    String schema = name((String) args.get(0));
    String name = name((String) args.get(1));
    switch (procedure) {
      case "XSR_REGISTER":
        if (objectId(call, schema, name, "") >= 0) {
          throw new SQLException("SQL0601N The name of the object to be created is identical to the existing name \""
              + schema + "." + name + "\" of type \"XSROBJECT\".", "42710");
        }
        long id = nextId(call);
        call.update("INSERT INTO SYSCAT.XSROBJECTS(OBJECTID, OBJECTSCHEMA, OBJECTNAME, TARGETNAMESPACE, SCHEMALOCATION,"
            + " OBJECTTYPE, STATUS) VALUES(?, ?, ?, ?, ?, 'S', 'I')", id, schema, name,
            targetNamespace((byte[]) args.get(3)), args.get(2));
        addDocument(call, id, schema, name, (String) args.get(2), (byte[]) args.get(3), "P");
        return 0;
      case "XSR_ADDSCHEMADOC":
        addDocument(call, objectId(call, schema, name, "I"), schema, name, (String) args.get(2), (byte[]) args.get(3), "D");
        return 0;
      case "XSR_COMPLETE":
        long object = objectId(call, schema, name, "I");
        compile(call.connection, object);
        call.update("UPDATE SYSCAT.XSROBJECTS SET STATUS='C', DECOMPOSITION=? WHERE OBJECTID=?",
            Long.valueOf(1).equals(args.get(3)) || Integer.valueOf(1).equals(args.get(3)) ? "Y" : "N", object);
        return 0;
      default:
        throw new SQLException("SQL0440N No authorized routine named \"" + procedure + "\" was found.", "42884");
    }
  }

  private static long nextId(Call call) throws SQLException {
    try (ResultSet rs = call.query("VALUES NEXT VALUE FOR SYSCAT.XSRIDS")) {
      rs.next();
      return rs.getLong(1);
    }
  }

  private static void addDocument(Call call, long id, String schema, String name, String location, byte[] content,
      String type) throws SQLException {
    long component = nextId(call);
    call.update("INSERT INTO SYSCAT.XSROBJECTCOMPONENTS VALUES(?, ?, ?, ?, ?, ?, ?)", id, schema, name, component,
        targetNamespace(content), location, content);
    call.update("INSERT INTO SYSCAT.XSROBJECTHIERARCHIES VALUES(?, ?, ?)", id, component, type);
  }

  /**
   * @param status The status the object must have, "" for any, <code>null</code> for any when it must exist.
   * @return The object's id, -1 when there is none and it may be missing.
   */
  private static long objectId(Call call, String schema, String name, String status) throws SQLException {
    try (ResultSet rs = call.query("SELECT OBJECTID, STATUS FROM SYSCAT.XSROBJECTS WHERE OBJECTSCHEMA=? AND OBJECTNAME=?",
        schema, name)) {
      if (rs.next() && (status == null || status.isEmpty() || status.equals(rs.getString(2)))) {
        return rs.getLong(1);
      } else if ("".equals(status)) {
        return -1;
      }
      return found(0, schema + "." + name);
    }
  }

  private static int found(int count, String name) throws SQLException {
    if (count == 0) {
      throw new SQLException("SQL0204N \"" + name + "\" is an undefined name (or not in the state required).", "42704");
    }
    return count;
  }

  /**
   * @return An identifier's value: a delimited one as it is, an ordinary one in upper case.
   */
  private static String name(String identifier) {
    return identifier.startsWith("\"") ? identifier.substring(1, identifier.length() - 1).replace("\"\"", "\"")
        : identifier.toUpperCase();
  }

  private static String targetNamespace(byte[] document) throws SQLException {
    String namespace = parse(new InputSource(new ByteArrayInputStream(document))).getDocumentElement()
        .getAttribute("targetNamespace");
    return namespace.isEmpty() ? null : namespace;
  }

  private static org.w3c.dom.Document parse(InputSource document) throws SQLException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(new DefaultHandler());
      return builder.parse(document);
    } catch (Exception e) {
      throw new SQLException("SQL16110N XML syntax error: " + e.getMessage(), "2200M", e);
    }
  }

  /**
   * Compiles an XML schema from its stored documents; each one is found by its location.
   */
  private static Schema compile(Connection h2, long object) throws SQLException {
    Map<String, byte[]> documents = new HashMap<>();
    String primary = null;
    try (java.sql.PreparedStatement ps = h2.prepareStatement("SELECT c.SCHEMALOCATION, c.COMPONENT, h.HTYPE FROM"
        + " SYSCAT.XSROBJECTCOMPONENTS c JOIN SYSCAT.XSROBJECTHIERARCHIES h ON c.COMPONENTID = h.COMPONENTID WHERE c.OBJECTID=?")) {
      ps.setLong(1, object);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          documents.put(rs.getString(1), rs.getBytes(2));
          primary = "P".equals(rs.getString(3)) ? rs.getString(1) : primary;
        }
      }
    }
    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    factory.setResourceResolver((type, namespace, publicId, systemId, baseUri) -> {
      String location = URI.create(baseUri == null ? "xsr:/" : baseUri).resolve(systemId).toString().substring(5);
      byte[] document = documents.containsKey(location) ? documents.get(location) : documents.get(systemId);
      return document == null ? null : input(systemId, baseUri, document);
    });
    try {
      StreamSource source = new StreamSource(new ByteArrayInputStream(documents.get(primary)), "xsr:/" + primary);
      return factory.newSchema(source);
    } catch (Exception e) {
      throw new SQLException("SQL16194N The XML schema is not valid: " + e.getMessage(), "225DE", e);
    }
  }

  private static LSInput input(String systemId, String baseUri, byte[] document) {
    return (LSInput) Proxy.newProxyInstance(DB2StandIn.class.getClassLoader(), new Class<?>[] {LSInput.class},
        (proxy, method, args) -> switch (method.getName()) {
          case "getByteStream" -> new ByteArrayInputStream(document);
          case "getSystemId" -> "xsr:/" + URI.create(baseUri == null ? "xsr:/" : baseUri).resolve(systemId).toString().substring(5);
          case "getBaseURI" -> baseUri;
          default -> method.getReturnType() == boolean.class ? false : null;
        });
  }

  /**
   * The check of the type <code>XML</code>, called by H2: a value must be a well-formed document.
   */
  public static boolean parse(String document) throws SQLException {
    if (document != null) {
      parse(new InputSource(new StringReader(document)));
    }
    return true;
  }

  /**
   * <code>XMLVALIDATE</code>, called by H2: validates a document against a complete registered XML schema.
   *
   * @return The document.
   */
  public static String validate(Connection h2, String document, String schema, String name) throws SQLException {
    // The document comes back as the same text, without the type annotations that DB2's
    // XMLVALIDATE attaches to the validated value.
    if (document == null) {
      return null;
    }
    long object;
    try (java.sql.PreparedStatement ps = h2.prepareStatement(
        "SELECT OBJECTID FROM SYSCAT.XSROBJECTS WHERE OBJECTSCHEMA=? AND OBJECTNAME=? AND STATUS='C'")) {
      ps.setString(1, schema);
      ps.setString(2, name);
      try (ResultSet rs = ps.executeQuery()) {
        object = found(rs.next() ? 1 : 0, schema + "." + name) > 0 ? rs.getLong(1) : -1;
      }
    }
    try {
      compile(h2, object).newValidator().validate(new StreamSource(new StringReader(document)));
      return document;
    } catch (SQLException e) {
      throw e;
    } catch (Exception e) {
      throw new SQLException("SQL16196N XML document is not valid against \"" + schema + "." + name + "\": "
          + e.getMessage(), "2200M", e);
    }
  }

  /**
   * @return The document the bytes hold, serialized without its declaration; <code>null</code> when they hold
   *         none.
   */
  private static String text(byte[] bytes) {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter text = new StringWriter();
      transformer.transform(new StreamSource(new ByteArrayInputStream(bytes)), new StreamResult(text));
      return text.toString();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * DB2's functions that read relational data: <code>db2-fn:xmlcolumn('[SCHEMA.]TABLE.COLUMN')</code> and
   * <code>db2-fn:sqlquery('SELECT ...')</code>.
   */
  private static List<ExtensionFunction> functions(Call call, Processor processor) {
    DocumentBuilder builder = processor.newDocumentBuilder();
    SequenceType items = SequenceType.makeSequenceType(ItemType.ANY_ITEM, OccurrenceIndicator.ZERO_OR_MORE);
    SequenceType string = SequenceType.makeSequenceType(ItemType.STRING, OccurrenceIndicator.ONE);
    List<ExtensionFunction> functions = new ArrayList<>();
    for (String function : new String[] {"xmlcolumn", "sqlquery"}) {
      functions.add(new ExtensionFunction() {
        public QName getName() {
          return new QName(DB2_FN, function);
        }

        public SequenceType getResultType() {
          return items;
        }

        public SequenceType[] getArgumentTypes() {
          return new SequenceType[] {string};
        }

        // Only the first column of each row is read, and any value not starting with "<" becomes
        // an atomic string, whereas DB2 requires the query given to sqlquery to return exactly one
        // column of type XML.
        public XdmValue call(XdmValue[] arguments) throws SaxonApiException {
          String argument = arguments[0].itemAt(0).getStringValue();
          String sql = argument;
          if (function.equals("xmlcolumn")) {
            int dot = argument.lastIndexOf('.');
            sql = "SELECT " + argument.substring(dot + 1) + " FROM " + argument.substring(0, dot);
          }
          List<XdmItem> values = new ArrayList<>();
          try (ResultSet rs = call.query(sql)) {
            while (rs.next()) {
              String value = rs.getString(1);
              if (value != null) {
                values.add(value.trim().startsWith("<")
                    ? builder.build(new StreamSource(new StringReader(value))) : new XdmAtomicValue(value));
              }
            }
          } catch (SQLException e) {
            throw new SaxonApiException(e);
          }
          return new XdmValue(values);
        }
      });
    }
    return functions;
  }

  /**
   * The schemas are DB2's and the user's: H2's own are left out.
   */
  @Override
  protected DatabaseMetaData readMetaData(Connection connection, DatabaseMetaData h2) {
    return (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DatabaseMetaData.class},
        (proxy, method, args) -> {
          // Only the schema pattern is honoured: the catalog argument of getSchemas is ignored,
          // and the no-argument form lists every schema except INFORMATION_SCHEMA and PUBLIC.
          if (method.getName().equals("getSchemas")) {
            java.sql.PreparedStatement schemas = connection.prepareStatement("SELECT SCHEMA_NAME TABLE_SCHEM,"
                + " CATALOG_NAME TABLE_CATALOG FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME NOT IN"
                + " ('INFORMATION_SCHEMA', 'PUBLIC') AND SCHEMA_NAME LIKE ? ORDER BY 1");
            schemas.setString(1, args != null && args[1] != null ? (String) args[1] : "%");
            schemas.closeOnCompletion();
            return schemas.executeQuery();
          }
          try {
            return method.invoke(h2, args);
          } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
          }
        });
  }

  @Override
  protected Object readValue(ResultSet h2, int column) throws SQLException {
    return isXml(h2, column) ? xml(h2.getString(column)) : h2.getObject(column);
  }

  @Override
  protected ResultSetMetaData readMetaData(ResultSet h2) throws SQLException {
    ResultSetMetaData metaData = h2.getMetaData();
    return (ResultSetMetaData) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ResultSetMetaData.class},
        (proxy, method, args) -> {
          boolean xml = args != null && args[0] instanceof Integer && isXml(h2, (Integer) args[0]);
          switch (method.getName()) {
            case "getColumnType":
              if (xml) {
                return Types.SQLXML;
              }
              break;
            case "getColumnTypeName":
              if (xml) {
                return "XML";
              }
              break;
            default:
          }
          try {
            return method.invoke(metaData, args);
          } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
          }
        });
  }

  /**
   * @return Whether a column of a result set read from H2 is of the type <code>XML</code>.
   */
  private static boolean isXml(ResultSet h2, int column) throws SQLException {
    ResultSetMetaData metaData = h2.getMetaData();
    if (metaData.getColumnType(column) != Types.CLOB || metaData.getTableName(column).isEmpty()) {
      return false;
    }
    try (java.sql.PreparedStatement ps = h2.getStatement().getConnection().prepareStatement(
        "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=? AND COLUMN_NAME=? AND DOMAIN_NAME='XML'")) {
      ps.setString(1, metaData.getSchemaName(column));
      ps.setString(2, metaData.getTableName(column));
      ps.setString(3, metaData.getColumnName(column));
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next();
      }
    }
  }

  /**
   * @return An XML value as the driver gives it.
   */
  static DB2Xml xml(String text) {
    if (text == null) {
      return null;
    }
    return (DB2Xml) Proxy.newProxyInstance(DB2StandIn.class.getClassLoader(), new Class<?>[] {DB2Xml.class},
        (proxy, method, args) -> switch (method.getName()) {
          // Any DB2Xml or SQLXML method other than these string and stream readers and free throws
          // SQLFeatureNotSupportedException here, while IBM's driver implements them.
          case "getDB2String", "getString", "toString" -> text;
          case "getBinaryStream" -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
          case "getCharacterStream" -> (Reader) new StringReader(text);
          case "hashCode" -> System.identityHashCode(proxy);
          case "equals" -> proxy == args[0];
          case "free" -> null;
          default -> throw new SQLFeatureNotSupportedException(method.getName());
        });
  }
}
