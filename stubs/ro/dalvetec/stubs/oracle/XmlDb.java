/*
 * Keeps an XML DB style repository as rows of RESOURCE_VIEW, each holding a normalized path and a
 * resource document stored as text, and answers the SQL functions and DBMS_XDB procedures over
 * those rows. extract, extractValue, updateXml and xmlType parse the stored text into a DOM, walk
 * it with select and serialize the result, so no parsed document outlives a call. The repository
 * procedures look rows up through resource, which normalizes the path. They check the parent
 * folder and any existing row before writing through update.
 */
package ro.dalvetec.stubs.oracle;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.impl.dv.util.HexBin;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SequenceType;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

/**
 * STAND-IN, PART OF THE ORACLE STAND-IN ({@link OracleStandIn}): the XML DB repository it keeps and the SQL
 * functions it answers with. Each resource is one row of the table <code>RESOURCE_VIEW</code>: its path
 * (<code>ANY_PATH</code>) and its XDB resource document (<code>RES</code>: the properties and the contents,
 * namespace <code>http://xmlns.oracle.com/xdb/XDBResource.xsd</code>); <code>PATH_VIEW</code> is a view of it. The
 * public static methods are the SQL functions (H2 aliases); the paths they take are those of XDB resources
 * (<code>/Resource/Contents/*</code>): steps by local name, <code>*</code>, <code>@name</code>,
 * <code>text()</code>.
 */
public final class XmlDb {

  static final String NS = "http://xmlns.oracle.com/xdb/XDBResource.xsd";

  private XmlDb() {
  }

  // ---------------------------------------------------------------- SQL functions

  /**
   * <code>extract(res, path)</code>: the nodes at the path, serialized; <code>null</code> for none.
   */
  public static String extract(String res, String path) throws SQLException {
    StringBuilder text = new StringBuilder();
    // Paths are walked only by select: steps by local name, *, @name and text(), with no
    // predicates, axes or namespace prefixes. Oracle's extract evaluates full XPath with prefixes
    // bound by its namespace argument.
    for (Node node : select(parse(res), path)) {
      text.append(node instanceof Element ? serialize(node) : node.getTextContent());
    }
    return text.length() == 0 ? null : text.toString();
  }

  /**
   * <code>extractValue(res, path)</code>: the text of the first node at the path; <code>null</code> for none.
   */
  public static String extractValue(String res, String path) throws SQLException {
    List<Node> nodes = select(parse(res), path);
    return nodes.isEmpty() ? null : nodes.get(0).getTextContent();
  }

  /**
   * <code>updateXML(res, path, value, namespaces)</code>: the document with the nodes at the path replaced by the
   * value (an element by the value parsed, a text or attribute by the text; an empty element's text is made); a
   * resource's modification date is set.
   */
  public static String updateXml(String res, String path, String value, String namespaces) throws SQLException {
    // The namespaces argument is ignored in this stub, and paths match by local name only.
    // Oracle's updateXML binds the prefixes that argument declares.
    Document document = parse(res);
    if (path.endsWith("/text()")) {
      for (Node parent : select(document, path.substring(0, path.length() - "/text()".length()))) {
        if (!parent.hasChildNodes()) {
          parent.appendChild(document.createTextNode(""));
        }
      }
    }
    for (Node node : select(document, path)) {
      if (node instanceof Element) {
        node.getParentNode().replaceChild(document.importNode(parse(value).getDocumentElement(), true), node);
      } else {
        node.setNodeValue(value);
      }
    }
    for (Node date : select(document, "/Resource/ModificationDate")) {
      date.setTextContent(LocalDateTime.now().toString());
    }
    return serialize(document.getDocumentElement());
  }

  /**
   * <code>equals_path(res, path)</code>: 1 when the resource is at the path.
   */
  public static int equalsPath(String anyPath, String path) {
    return anyPath.equals(normalize(path)) ? 1 : 0;
  }

  /**
   * <code>under_path(res, depth, path, tag)</code>: 1 when the resource is below the path, at most depth levels.
   */
  public static int underPath(String anyPath, int depth, String path, int tag) {
    // The tag argument is ignored in this stub. Oracle uses it to tie under_path to the depth and
    // path operators of the same query.
    String folder = normalize(path);
    String prefix = folder.endsWith("/") ? folder : folder + "/";
    return !anyPath.equals(folder) && anyPath.startsWith(prefix)
        && anyPath.substring(prefix.length()).split("/").length <= depth ? 1 : 0;
  }

  /**
   * <code>XMLType(text)</code>: the text, once checked to be well-formed XML.
   */
  public static String xmlType(String text) throws SQLException {
    return text == null ? null : serialize(parse(text).getDocumentElement());
  }

  /**
   * <code>XMLQUERY(query RETURNING CONTENT)</code>: the result of the XQuery, serialized. <code>fn:doc</code> reads
   * the repository's resources by path; the prefix <code>ora</code> is declared.
   */
  public static String xmlQuery(Connection connection, String query) throws SQLException {
    Processor processor = new Processor(false);
    oraFunctions(connection, processor).forEach(processor::registerExtensionFunction);
    XQueryCompiler compiler = processor.newXQueryCompiler();
    compiler.declareNamespace("ora", "http://xmlns.oracle.com/xdb");
    compiler.setBaseURI(URI.create("file:///"));
    XQueryEvaluator evaluator;
    try {
      evaluator = compiler.compile(query).load();
    } catch (SaxonApiException e) {
      throw new SQLException("ORA-19114: error during parsing the XQuery expression: " + e.getMessage(), "99999",
          19114, e);
    }
    try {
      evaluator.setURIResolver((href, base) -> {
        try {
          String contents = contents(connection, href);
          return contents == null ? null : new StreamSource(new StringReader(contents), href);
        } catch (SQLException e) {
          return null;
        }
      });
      StringBuilder result = new StringBuilder();
      boolean atomic = false;
      for (XdmItem item : evaluator.evaluate()) {
        if (item instanceof XdmNode) {
          StringWriter text = new StringWriter();
          Serializer serializer = processor.newSerializer(text);
          serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
          serializer.serializeNode((XdmNode) item);
          result.append(text);
          atomic = false;
        } else {
          result.append(atomic ? " " : "").append(item.getStringValue());
          atomic = true;
        }
      }
      return result.toString();
    } catch (SaxonApiException e) {
      throw new SQLException("ORA-19112: error raised during evaluation: " + e.getMessage(), "99999", 19112, e);
    }
  }

  /**
   * Oracle's XQuery functions: <code>ora:matches</code>, <code>ora:replace</code> (Java's regular expressions, flags
   * <code>i m s x</code>), <code>ora:sqrt</code>, and <code>ora:view(schema or (), table)</code>, one
   * document node a row, its <code>ROW</code> element one child a column (an XMLType column's XML inside).
   */
  private static List<ExtensionFunction> oraFunctions(Connection connection, Processor processor) {
    SequenceType number = SequenceType.makeSequenceType(ItemType.ANY_ATOMIC_VALUE, OccurrenceIndicator.ONE);
    List<ExtensionFunction> functions = new ArrayList<>();
    functions.add(function("matches", ItemType.BOOLEAN, strings(3),
        a -> new XdmAtomicValue(regex(a, 1, 2).matcher(text(a, 0)).find())));
    functions.add(function("replace", ItemType.STRING, strings(4),
        a -> new XdmAtomicValue(regex(a, 1, 3).matcher(text(a, 0)).replaceAll(text(a, 2)))));
    functions.add(function("sqrt", ItemType.DOUBLE, new SequenceType[] {number},
        a -> new XdmAtomicValue(Math.sqrt(Double.parseDouble(text(a, 0))))));
    functions.add(function("view", ItemType.ANY_NODE, strings(2), a -> view(connection, processor, a)));
    return functions;
  }

  private static SequenceType[] strings(int count) {
    return Collections.nCopies(count, SequenceType.makeSequenceType(ItemType.STRING, OccurrenceIndicator.ZERO_OR_ONE))
        .toArray(new SequenceType[0]);
  }

  private interface Body {
    XdmValue call(XdmValue[] arguments) throws SaxonApiException;
  }

  private static ExtensionFunction function(String name, ItemType result, SequenceType[] arguments, Body body) {
    return new ExtensionFunction() {
      public QName getName() {
        return new QName("http://xmlns.oracle.com/xdb", name);
      }

      public SequenceType getResultType() {
        return SequenceType.makeSequenceType(result, OccurrenceIndicator.ZERO_OR_MORE);
      }

      public SequenceType[] getArgumentTypes() {
        return arguments;
      }

      public XdmValue call(XdmValue[] values) throws SaxonApiException {
        return body.call(values);
      }
    };
  }

  private static String text(XdmValue[] arguments, int index) {
    return index < arguments.length && arguments[index].size() > 0 ? arguments[index].itemAt(0).getStringValue() : "";
  }

  private static Pattern regex(XdmValue[] arguments, int pattern, int flags) {
    int mode = 0;
    for (char flag : text(arguments, flags).toCharArray()) {
      mode |= flag == 'i' ? Pattern.CASE_INSENSITIVE : flag == 'm' ? Pattern.MULTILINE : flag == 's' ? Pattern.DOTALL
          : flag == 'x' ? Pattern.COMMENTS : 0;
    }
    return Pattern.compile(text(arguments, pattern), mode);
  }

  private static XdmValue view(Connection connection, Processor processor, XdmValue[] arguments)
      throws SaxonApiException {
    List<XdmItem> rows = new ArrayList<>();
    try (ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM \""
        + (text(arguments, 0).isEmpty() ? user(connection) : text(arguments, 0)) + "\".\"" + text(arguments, 1) + "\"")) {
      while (rs.next()) {
        StringBuilder row = new StringBuilder("<ROW>");
        for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
          String name = rs.getMetaData().getColumnLabel(c);
          String value = rs.getString(c);
          boolean xml = rs.getMetaData().getColumnType(c) == java.sql.Types.CLOB && value != null
              && value.trim().startsWith("<");
          row.append('<').append(name).append('>').append(value == null ? "" : xml ? value
              : value.replace("&", "&amp;").replace("<", "&lt;")).append("</").append(name).append('>');
        }
        rows.add(processor.newDocumentBuilder().build(new StreamSource(new StringReader(row + "</ROW>"))));
      }
    } catch (SQLException e) {
      throw new SaxonApiException(e);
    }
    return new XdmValue(rows);
  }

  // ---------------------------------------------------------------- DBMS_XDB

  /**
   * @return The XML contents of the resource at a path, <code>null</code> when there is none.
   */
  static String contents(Connection connection, String path) throws SQLException {
    String res = resource(connection, path);
    return res == null ? null : extract(res, "/Resource/Contents/*");
  }

  static boolean exists(Connection connection, String path) throws SQLException {
    return resource(connection, path) != null;
  }

  /**
   * <code>DBMS_XDB.createFolder</code>.
   */
  static boolean createFolder(Connection connection, String path) throws SQLException {
    return create(connection, path, null, null);
  }

  /**
   * <code>DBMS_XDB.createResource</code> from bytes: XML content is kept as XML (<code>text/xml</code>), other
   * content as hex text (<code>application/octet-stream</code>).
   *
   * @return <code>false</code> when a resource is at the path already.
   */
  static boolean createResource(Connection connection, String path, byte[] data) throws SQLException {
    if (exists(connection, path)) {
      return false;
    }
    Element contents;
    try {
      contents = parse(new InputSource(new ByteArrayInputStream(data))).getDocumentElement();
    } catch (SQLException e) {
      contents = null;
    }
    return contents != null ? create(connection, path, "text/xml", contents)
        : create(connection, path, "application/octet-stream",
            parse("<binary xmlns=\"" + NS + "\">" + HexBin.encode(data) + "</binary>").getDocumentElement());
  }

  /**
   * <code>DBMS_XDB.deleteResource</code>: options 2 and 4 delete a folder's contents too.
   */
  static void delete(Connection connection, String path, int option) throws SQLException {
    String target = normalize(path);
    if (!exists(connection, target)) {
      throw invalidPath(path);
    }
    String under = target.endsWith("/") ? target : target + "/";
    if (option != 2 && option != 4 && count(connection, under) > 0) {
      throw new SQLException("ORA-31007: Attempted to delete non-empty container " + target, "99999", 31007);
    }
    update(connection, "DELETE FROM RESOURCE_VIEW WHERE ANY_PATH = ? OR LEFT(ANY_PATH, ?) = ?", target,
        under.length(), under);
  }

  /**
   * <code>DBMS_XDB.renameResource</code>: the resource, with what is under it, is moved into the folder under the
   * new name.
   */
  static void rename(Connection connection, String source, String folder, String name) throws SQLException {
    String from = normalize(source);
    String into = normalize(folder);
    String to = (into.endsWith("/") ? into : into + "/") + name;
    if (!exists(connection, from)) {
      throw invalidPath(source);
    }
    if (!isFolder(connection, into)) {
      throw invalidPath(folder);
    }
    if (exists(connection, to)) {
      throw new SQLException("ORA-31003: Parent " + into + " already contains child entry " + name, "99999", 31003);
    }
    update(connection, "UPDATE RESOURCE_VIEW SET ANY_PATH = ? || SUBSTRING(ANY_PATH, ?) WHERE ANY_PATH = ?"
        + " OR LEFT(ANY_PATH, ?) = ?", to, from.length() + 1, from, from.length() + 1, from + "/");
  }

  // ---------------------------------------------------------------- the repository

  /**
   * Creates the root folder and <code>/public</code> when the repository is new.
   */
  static void initialize(Connection connection) throws SQLException {
    if (!exists(connection, "/")) {
      insert(connection, "/", null, null);
      insert(connection, "/public", null, null);
    }
  }

  private static boolean create(Connection connection, String path, String contentType, Element contents)
      throws SQLException {
    String target = normalize(path);
    int slash = target.lastIndexOf('/');
    String parent = slash <= 0 ? "/" : target.substring(0, slash);
    if (slash < 0 || target.length() == 1 || !isFolder(connection, parent)) {
      throw invalidPath(path);
    }
    if (exists(connection, target)) {
      return false;
    }
    insert(connection, target, contentType, contents);
    return true;
  }

  private static boolean isFolder(Connection connection, String path) throws SQLException {
    String res = resource(connection, path);
    return res != null && "true".equals(extractValue(res, "/Resource/@Container"));
  }

  private static void insert(Connection connection, String path, String contentType, Element contents)
      throws SQLException {
    String user = user(connection);
    String now = LocalDateTime.now().toString();
    // No ACL is stored or checked for the resource in this stub, unlike XML DB, where each
    // resource carries an ACL that governs access to it.
    StringBuilder res = new StringBuilder("<Resource xmlns=\"" + NS + "\" Container=\"" + (contents == null) + "\">");
    element(res, "CreationDate", now);
    element(res, "ModificationDate", now);
    element(res, "DisplayName", path.substring(path.lastIndexOf('/') + 1));
    element(res, "Language", "en-US");
    element(res, "CharacterSet", "UTF-8");
    element(res, "ContentType", contents == null ? "application/octet-stream" : contentType);
    element(res, "RefCount", "1");
    element(res, "Owner", user);
    element(res, "Creator", user);
    element(res, "LastModifier", user);
    res.append(contents == null ? "" : "<Contents/>").append("</Resource>");
    Document document = parse(res.toString());
    for (Node node : select(document, "/Resource/Contents")) {
      node.appendChild(document.importNode(contents, true));
    }
    update(connection, "INSERT INTO RESOURCE_VIEW (ANY_PATH, RES) VALUES (?, ?)", path,
        serialize(document.getDocumentElement()));
  }

  private static void element(StringBuilder res, String name, String value) {
    res.append('<').append(name).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;"))
        .append("</").append(name).append('>');
  }

  private static String user(Connection connection) throws SQLException {
    try (ResultSet rs = connection.createStatement().executeQuery("SELECT @XDB_USER")) {
      return rs.next() && rs.getString(1) != null ? rs.getString(1) : "PUBLIC";
    }
  }

  private static String resource(Connection connection, String path) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement("SELECT RES FROM RESOURCE_VIEW WHERE ANY_PATH = ?")) {
      statement.setString(1, normalize(path));
      try (ResultSet rs = statement.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  /**
   * @return The number of resources below a folder, given as its path and a '/'.
   */
  private static int count(Connection connection, String folder) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(
        "SELECT COUNT(*) FROM RESOURCE_VIEW WHERE LEFT(ANY_PATH, ?) = ? AND LENGTH(ANY_PATH) > ?")) {
      statement.setInt(1, folder.length());
      statement.setString(2, folder);
      statement.setInt(3, folder.length());
      try (ResultSet rs = statement.executeQuery()) {
        rs.next();
        return rs.getInt(1);
      }
    }
  }

  private static void update(Connection connection, String sql, Object... values) throws SQLException {
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        statement.setObject(i + 1, values[i]);
      }
      statement.executeUpdate();
    }
  }

  private static SQLException invalidPath(String path) {
    return new SQLException("ORA-31001: Invalid resource handle or path name \"" + path + "\"", "99999", 31001);
  }

  /**
   * @return The path with no doubled '/' and no '/' at the end (but the root's).
   */
  static String normalize(String path) {
    String normalized = path.replaceAll("/{2,}", "/");
    return normalized.length() > 1 && normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1)
        : normalized;
  }

  // ---------------------------------------------------------------- XML

  static Document parse(String xml) throws SQLException {
    return parse(new InputSource(new StringReader(xml)));
  }

  private static Document parse(InputSource source) throws SQLException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(new DefaultHandler());
      return builder.parse(source);
    } catch (Exception e) {
      throw new SQLException("ORA-31011: XML parsing failed: " + e.getMessage(), "99999", 31011, e);
    }
  }

  /**
   * @return The node as XML, with the namespace declarations it needs.
   */
  static String serialize(Node node) {
    LSSerializer serializer = ((DOMImplementationLS) node.getOwnerDocument().getImplementation()
        .getFeature("LS", "3.0")).createLSSerializer();
    serializer.getDomConfig().setParameter("xml-declaration", false);
    return serializer.writeToString(node);
  }

  /**
   * @return The nodes at a path of steps by local name, <code>*</code>, <code>@name</code> or <code>text()</code>.
   */
  static List<Node> select(Document document, String path) {
    List<Node> nodes = new ArrayList<>();
    nodes.add(document);
    for (String step : path.replaceFirst("^/", "").split("/")) {
      List<Node> next = new ArrayList<>();
      for (Node node : nodes) {
        if (step.startsWith("@")) {
          Attr attribute = node instanceof Element ? ((Element) node).getAttributeNode(step.substring(1)) : null;
          if (attribute != null) {
            next.add(attribute);
          }
          continue;
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
          boolean text = child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE;
          if ("text()".equals(step) ? text
              : child instanceof Element && ("*".equals(step) || step.equals(child.getLocalName()))) {
            next.add(child);
          }
        }
      }
      nodes = next;
    }
    return nodes;
  }
}
