/*
 * Each connection thread reads HTTP requests, checks the Basic credentials and decodes the form.
 * The eval method then runs the query while the request is listed in its server's status. The
 * notes below mark where this server acts otherwise than MarkLogic.
 */
package ro.dalvetec.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SequenceType;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmValue;

/**
 * Stand-in, not part of the program: a plain MarkLogic stand-in server for the XCC client on 127.0.0.1. It
 * answers the XDBC eval requests the program sends (Basic sign-in with the state's user and password), running
 * their XQuery with Saxon-HE over a small in-memory server state read from <code>stubs/marklogic-state.xml</code>:
 * the cluster's groups (HTTP, XDBC and task servers), the databases and their directories and documents, the
 * running requests of each server and the servers the debugger is connected to. Each HTTP and XDBC server of the
 * state listens on its port. The few <code>xdmp:</code>, <code>dbg:</code> and <code>admin:</code> functions the
 * program calls work on that state; a cancel removes a request and a debug connection is kept, for as long as the
 * process runs.
 *
 * <pre>MarkLogicServer [free]    (free: every server on a free port instead of the state's ports)</pre>
 */
public final class MarkLogicServer {

  private static final String XDMP = "http://marklogic.com/xdmp";

  private static final String STATUS = "http://marklogic.com/xdmp/status/server";

  private static final String ADMIN = "/MarkLogic/admin.xqy";

  /** The admin API functions the program calls, over the state's databases. */
  private static final String ADMIN_MODULE = "module namespace admin = 'http://marklogic.com/xdmp/admin';\n"
      + "declare namespace xdmp = 'http://marklogic.com/xdmp';\n"
      + "declare function admin:get-configuration() { xdmp:read-cluster-config-file('databases.xml') };\n"
      + "declare function admin:database-get-directory-creation($config, $database-id) {\n"
      + "  let $database := $config//*:database[*:database-id = $database-id]\n"
      + "  return if ($database) then $database/*:directory-creation/string()\n"
      + "  else error(QName('http://marklogic.com/xdmp/error', 'ADMIN-NOSUCHDATABASE'), 'ADMIN-NOSUCHDATABASE: '"
      + " || $database-id) };";

  private static final Pattern DECLARED = Pattern.compile("declare\\s+variable\\s+\\$([\\w.:-]+)\\s+as\\s+xs:(\\w+)\\s+external");

  private final Processor processor = new Processor(false);

  private final Document state;

  private final Map<String, ServerSocket> sockets = new HashMap<>();

  private long lastRequestId = 7000;

  /** The request and the database of the query being run. */
  private String requestId;
  private String databaseId;

  private MarkLogicServer(Path stateFile) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    state = factory.newDocumentBuilder().parse(stateFile.toFile());
    define("http://marklogic.com/xdmp/debug", "connected", 0, a -> values(children(state, "connected-server")));
    define("http://marklogic.com/xdmp/debug", "connect", 1, a -> {
      Element server = state.createElementNS(null, "connected-server");
      server.setTextContent(string(a[0]));
      state.getDocumentElement().appendChild(server);
      return XdmEmptySequence.getInstance();
    });
    // Reads the state's element of that name, with ".xml" removed, instead of a file from the
    // cluster's configuration directory, and gives an empty sequence when no such element exists.
    define(XDMP, "read-cluster-config-file", 1, a -> copy(first(state, string(a[0]).replace(".xml", ""))));
    define(XDMP, "database-name", 1, a -> new XdmAtomicValue(
        text(parent(children(state, "database-id"), string(a[0])), "database-name")));
    // The host ID is a fixed attribute of the state, not an ID of the machine running this
    // process.
    define(XDMP, "host", 0, a -> new XdmAtomicValue(Long.parseLong(state.getDocumentElement().getAttribute("host"))));
    define(XDMP, "request", 0, a -> new XdmAtomicValue(Long.parseLong(requestId)));
    define(XDMP, "server-status", 2, a -> copy(status(string(a[1]))));
    // The host argument is ignored here, and the request is removed from its server's status at
    // once rather than cancelled while it runs.
    define(XDMP, "request-cancel", 3, a -> {
      Element request = parent(children(status(string(a[1])), "request-id"), string(a[2]));
      if (request == null) {
        throw new IllegalArgumentException("XDMP-NOREQUEST: No such request " + string(a[2]));
      }
      request.getParentNode().removeChild(request);
      return XdmEmptySequence.getInstance();
    });
    // Only the text of the options argument is read, as the database ID, so every other eval
    // option is ignored; the variables arrive as strings, and their types come only from the inner
    // query's declarations.
    define(XDMP, "eval", 3, a -> {
      String outer = databaseId;
      databaseId = string(a[2]).trim();
      try {
        Map<String, String> variables = new HashMap<>();
        for (int i = 0; i + 1 < a[1].size(); i += 2) {
          variables.put(a[1].itemAt(i).getStringValue(), a[1].itemAt(i + 1).getStringValue());
        }
        return evaluate(string(a[0]), variables);
      } finally {
        databaseId = outer;
      }
    });
    // The depth argument is ignored: only the directory's immediate children are listed. Each
    // properties document holds at most a directory marker, without the properties MarkLogic
    // stores.
    define(XDMP, "directory-properties", 2, a -> directoryProperties(string(a[0])));
    // Drops the "ml:" prefix that directoryProperties gives each document URI; any other node
    // gives that URI minus its first three characters.
    define(XDMP, "node-uri", 1, a -> new XdmAtomicValue(((XdmNode) a[0].itemAt(0)).getRoot().getDocumentURI().toString().substring(3)));
  }

  /**
   * Starts the server: each HTTP and XDBC server of the state listens on its port.
   *
   * @param freePorts Whether each server takes a free port, written into the state, instead of its own.
   */
  public static MarkLogicServer start(boolean freePorts) throws Exception {
    MarkLogicServer server = new MarkLogicServer(Path.of("stubs", "marklogic-state.xml"));
    for (Element port : children(server.state, "port")) {
      String id = text((Element) port.getParentNode(), "*-server-id");
      ServerSocket socket = new ServerSocket(freePorts ? 0 : Integer.parseInt(port.getTextContent()), 50,
          InetAddress.getByName("127.0.0.1"));
      port.setTextContent(String.valueOf(socket.getLocalPort()));
      server.sockets.put(id, socket);
      Thread accept = new Thread(() -> server.accept(id, socket), "MarkLogic stand-in " + socket.getLocalPort());
      accept.setDaemon(true);
      accept.start();
    }
    return server;
  }

  /**
   * @return The port of the server of that name.
   */
  public int getPort(String serverName) {
    for (Element name : children(state, "*")) {
      if (name.getLocalName().endsWith("-server-name") && name.getTextContent().equals(serverName)) {
        return Integer.parseInt(text((Element) name.getParentNode(), "port"));
      }
    }
    throw new IllegalArgumentException(serverName);
  }

  public void stop() throws IOException {
    for (ServerSocket socket : sockets.values()) {
      socket.close();
    }
  }

  private void accept(String id, ServerSocket socket) {
    while (!socket.isClosed()) {
      try {
        Socket client = socket.accept();
        Thread thread = new Thread(() -> serve(id, client));
        thread.setDaemon(true);
        thread.start();
      } catch (IOException e) {
        return;
      }
    }
  }

  /**
   * Answers the requests of one connection, kept alive.
   */
  private void serve(String id, Socket client) {
    try (Socket c = client; InputStream in = new BufferedInputStream(c.getInputStream());
        OutputStream out = c.getOutputStream()) {
      for (String line = line(in); line != null && !line.isEmpty(); line = line(in)) {
        Map<String, String> headers = new HashMap<>();
        for (String header = line(in); header != null && !header.isEmpty(); header = line(in)) {
          int colon = header.indexOf(':');
          headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
        }
        String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))),
            StandardCharsets.UTF_8);
        Element root = state.getDocumentElement();
        String user = root.getAttribute("user") + ":" + root.getAttribute("password");
        String authorization = headers.getOrDefault("authorization", "");
        // Only Basic authentication is accepted, for the one user and password of the state.
        if (!authorization.regionMatches(true, 0, "Basic ", 0, 6) || !Base64.getEncoder()
            .encodeToString(user.getBytes(StandardCharsets.UTF_8)).equals(authorization.substring(6))) {
          respond(out, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"public\"\r\n", "text/plain", "");
        } else if (!line.startsWith("POST /eval ")) {
          respond(out, "400 Bad Request", "", "text/plain", "Only eval requests are answered.");
        } else {
          eval(out, id, form(body));
        }
      }
    } catch (IOException e) {
      // the client went away
    }
  }

  /**
   * Synchronized, so requests from all servers run one at a time, and requestId and databaseId
   * hold for only one query. MarkLogic runs requests concurrently.
   */
  private synchronized void eval(OutputStream out, String server, Map<String, String> form) throws IOException {
    Map<String, String> variables = new HashMap<>();
    for (int i = 0; form.containsKey("evl" + i); i++) {
      String namespace = form.getOrDefault("evn" + i, "");
      variables.put(namespace.isEmpty() ? form.get("evl" + i) : "Q{" + namespace + "}" + form.get("evl" + i),
          form.get("evv" + i));
    }
    requestId = String.valueOf(++lastRequestId);
    databaseId = text(server(server), "database");
    Element running = running(server, requestId, form.get("xquery"));
    try {
      StringBuilder parts = new StringBuilder();
      String boundary = "ML-STAND-IN-" + requestId;
      for (XdmItem item : evaluate(form.get("xquery"), variables)) {
        String kind = item.isAtomicValue() ? primitive((XdmAtomicValue) item) : kind((XdmNode) item);
        boolean attribute = "attribute()".equals(kind);
        parts.append("\n--").append(boundary).append("\nContent-Type: ")
            .append(item.isAtomicValue() ? "text/plain" : "text/xml").append("\nX-Primitive: ").append(kind)
            .append(attribute ? "\nX-Attr: " + ((XdmNode) item).getNodeName() : "").append("\n\n")
            .append(item.isAtomicValue() || attribute ? item.getStringValue() : xml((XdmNode) item));
      }
      respond(out, "200 OK", "", "multipart/mixed; boundary=" + boundary, parts + "\n--" + boundary + "--\n");
    } catch (RuntimeException e) {
      String message = String.valueOf(e.getMessage());
      // The error code is taken from a message that starts like "XDMP-NOREQUEST:", otherwise it is
      // XDMP-EVAL. The name, expression, data and stack fields stay empty.
      String code = message.matches("^[A-Z]+-[A-Z]+:.*") ? message.substring(0, message.indexOf(':')) : "XDMP-EVAL";
      respond(out, "500 Internal Server Error", "", "text/xml",
          "<error:error xmlns:error='http://marklogic.com/xdmp/error'><error:code>" + code + "</error:code>"
              + "<error:name/><error:xquery-version>1.0-ml</error:xquery-version><error:message>" + escape(message)
              + "</error:message><error:format-string>" + escape(message) + "</error:format-string>"
              + "<error:retryable>false</error:retryable><error:expr/><error:data/><error:stack/></error:error>");
    } finally {
      running.getParentNode().removeChild(running);
    }
  }

  /**
   * Runs a query: MarkLogic's dialect as XQuery 3.1, each external variable cast to its declared atomic type.
   */
  private XdmValue evaluate(String xquery, Map<String, String> variables) {
    StringBuilder errors = new StringBuilder();
    try {
      XQueryCompiler compiler = processor.newXQueryCompiler();
      compiler.setErrorListener(new javax.xml.transform.ErrorListener() {
        public void warning(javax.xml.transform.TransformerException e) {
        }

        public void error(javax.xml.transform.TransformerException e) {
          errors.append(e instanceof net.sf.saxon.trans.XPathException
              ? ((net.sf.saxon.trans.XPathException) e).getErrorCodeLocalPart() + ": " : "")
              .append(e.getMessageAndLocation()).append('\n');
        }

        public void fatalError(javax.xml.transform.TransformerException e) {
          error(e);
        }
      });
      compiler.declareNamespace("xdmp", XDMP);
      compiler.declareNamespace("dbg", "http://marklogic.com/xdmp/debug");
      compiler.setModuleURIResolver((uri, base, locations) -> locations.length > 0 && locations[0].endsWith(ADMIN)
          ? new StreamSource[] {new StreamSource(new StringReader(ADMIN_MODULE), ADMIN)} : null);
      // The MarkLogic dialect is compiled as standard XQuery 3.1 by Saxon-HE, so MarkLogic-only
      // syntax or built-ins fail to compile, unless they are among the functions defined in the
      // constructor.
      XQueryEvaluator query = compiler.compile(xquery.replace("\"1.0-ml\"", "\"3.1\"")).load();
      Map<String, String> types = new HashMap<>();
      for (Matcher m = DECLARED.matcher(xquery); m.find(); ) {
        types.put(m.group(1), m.group(2));
      }
      ItemTypeFactory itemTypes = new ItemTypeFactory(processor);
      for (Map.Entry<String, String> variable : variables.entrySet()) {
        String type = types.getOrDefault(variable.getKey(), "string");
        // A variable with no matching declaration is passed as xs:string.
        query.setExternalVariable(QName.fromClarkName(variable.getKey().replace("Q{", "{")), new XdmAtomicValue(
            variable.getValue(), itemTypes.getAtomicType(new QName("http://www.w3.org/2001/XMLSchema", type))));
      }
      return query.evaluate();
    } catch (SaxonApiException e) {
      throw new IllegalStateException(errors.length() > 0 ? errors.toString().trim() : e.getMessage());
    }
  }

  /**
   * The properties of a directory's children in the current database: its subdirectories, and its documents when
   * the directory itself has properties.
   */
  private XdmValue directoryProperties(String directory) {
    List<XdmItem> properties = new ArrayList<>();
    Element database = state.createElement("content");
    for (Element content : children(state, "content")) {
      database = content.getAttribute("database").equals(databaseId) ? content : database;
    }
    boolean known = false;
    for (Element child : children(database, "*")) {
      known |= child.getAttribute("uri").equals(directory);
    }
    for (Element child : children(database, "*")) {
      String uri = child.getAttribute("uri");
      String rest = uri.startsWith(directory) ? uri.substring(directory.length()) : "";
      boolean isDirectory = "directory".equals(child.getLocalName());
      if (!rest.isEmpty() && rest.indexOf('/') == (isDirectory ? rest.length() - 1 : -1) && (isDirectory || known)) {
        String xml = "<prop:properties xmlns:prop='http://marklogic.com/xdmp/property'>"
            + (isDirectory ? "<prop:directory/>" : "") + "</prop:properties>";
        try {
          properties.add(processor.newDocumentBuilder().build(new StreamSource(new StringReader(xml), "ml:" + uri)));
        } catch (SaxonApiException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    return new XdmValue(properties);
  }

  /**
   * Adds the request being run to its server's status.
   */
  private Element running(String server, String request, String text) {
    Element status = status(server);
    Element statuses = (Element) status.getElementsByTagNameNS(STATUS, "request-statuses").item(0);
    Element running = state.createElementNS(STATUS, "request-status");
    for (String[] field : new String[][] {{"request-id", request}, {"modules", text(server(server), "modules")}, {"request-text", text}}) {
      running.appendChild(state.createElementNS(STATUS, field[0])).setTextContent(field[1]);
    }
    return (Element) statuses.appendChild(running);
  }

  /** The HTTP, XDBC or task server of that ID. */
  private Element server(String id) {
    for (Element element : children(state, "*")) {
      if (element.getLocalName().endsWith("-server-id") && element.getTextContent().equals(id)) {
        return (Element) element.getParentNode();
      }
    }
    return null;
  }

  private Element status(String server) {
    return (Element) parent(children(state, "server-id"), server);
  }

  private void define(String namespace, String name, int arity, Function<XdmValue[], XdmValue> body) {
    SequenceType any = SequenceType.makeSequenceType(ItemType.ANY_ITEM, OccurrenceIndicator.ZERO_OR_MORE);
    SequenceType[] arguments = new SequenceType[arity];
    java.util.Arrays.fill(arguments, any);
    processor.registerExtensionFunction(new ExtensionFunction() {
      public QName getName() {
        return new QName(namespace, name);
      }

      public SequenceType getResultType() {
        return any;
      }

      public SequenceType[] getArgumentTypes() {
        return arguments;
      }

      public XdmValue call(XdmValue[] values) {
        return body.apply(values);
      }
    });
  }

  private XdmValue copy(Node node) {
    if (node == null) {
      return XdmEmptySequence.getInstance();
    }
    try {
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      document.appendChild(document.importNode(node, true));
      return processor.newDocumentBuilder().build(new DOMSource(document));
    } catch (SaxonApiException | javax.xml.parsers.ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }

  private String xml(XdmNode node) {
    try {
      net.sf.saxon.s9api.Serializer serializer = processor.newSerializer();
      serializer.setOutputProperty(net.sf.saxon.s9api.Serializer.Property.OMIT_XML_DECLARATION, "yes");
      return serializer.serializeNodeToString(node);
    } catch (SaxonApiException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String primitive(XdmAtomicValue value) {
    String type = value.getPrimitiveTypeName().getLocalName();
    return "decimal".equals(type) && value.getUnderlyingValue() instanceof net.sf.saxon.value.IntegerValue
        ? "integer" : type;
  }

  private static String kind(XdmNode node) {
    XdmNodeKind kind = node.getNodeKind();
    return kind == XdmNodeKind.DOCUMENT ? "document-node()" : kind == XdmNodeKind.PROCESSING_INSTRUCTION
        ? "processing-instruction()" : kind.name().toLowerCase() + "()";
  }

  private static List<Element> children(Node root, String localName) {
    List<Element> elements = new ArrayList<>();
    org.w3c.dom.NodeList list = root instanceof Document ? ((Document) root).getElementsByTagNameNS("*", localName)
        : ((Element) root).getElementsByTagNameNS("*", localName);
    for (int i = 0; i < list.getLength(); i++) {
      elements.add((Element) list.item(i));
    }
    return elements;
  }

  /** The first element of that local name; <code>*-x</code> matches any name ending with <code>-x</code>. */
  private static Element first(Node root, String localName) {
    for (Element element : children(root, localName.startsWith("*") ? "*" : localName)) {
      if (!localName.startsWith("*") || element.getLocalName().endsWith(localName.substring(1))) {
        return element;
      }
    }
    return null;
  }

  /** The parent of the first of these elements with that text. */
  private static Element parent(List<Element> elements, String text) {
    for (Element element : elements) {
      if (element.getTextContent().equals(text)) {
        return (Element) element.getParentNode();
      }
    }
    return null;
  }

  private static String string(XdmValue value) {
    return value.size() == 0 ? "" : value.itemAt(0).getStringValue();
  }

  private static String text(Element element, String localName) {
    Element child = element == null ? null : first(element, localName);
    return child == null ? null : child.getTextContent();
  }

  private static XdmValue values(List<Element> elements) {
    List<XdmItem> values = new ArrayList<>();
    for (Element element : elements) {
      values.add(new XdmAtomicValue(Long.parseLong(element.getTextContent())));
    }
    return new XdmValue(values);
  }

  private static Map<String, String> form(String body) {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return form;
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;");
  }

  private static String line(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int b = in.read(); b != '\n'; b = in.read()) {
      if (b < 0) {
        return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
      }
      line.write(b);
    }
    return line.toString(StandardCharsets.ISO_8859_1).trim();
  }

  private static void respond(OutputStream out, String status, String headers, String type, String body)
      throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Type: " + type + "\r\nContent-Length: "
        + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    out.write(bytes);
    out.flush();
  }

  public static void main(String[] args) throws Exception {
    MarkLogicServer server = start(args.length > 0 && "free".equals(args[0]));
    for (Element name : children(server.state, "*")) {
      if (name.getLocalName().endsWith("-server-name") && text((Element) name.getParentNode(), "port") != null) {
        System.out.println(name.getTextContent() + " serves XCC on 127.0.0.1:"
            + text((Element) name.getParentNode(), "port"));
      }
    }
    Thread.currentThread().join();
  }
}
