package ro.dalvetec.stubs.jdbc;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.Properties;
import java.util.logging.Logger;

import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

/**
 * STAND-IN, NOT A DATABASE ENGINE'S DRIVER: the shared base of the local JDBC stand-ins for the database servers
 * that cannot run here (DB2, SQL Server, Oracle). A stand-in keeps its data in an H2 database file whose path is the
 * rest of the URL after the stand-in's prefix, so what one process stores the next one finds. Its connections and
 * statements wrap H2's: every statement the program sends goes first to {@link #execute(Call)}, where the stand-in
 * answers it itself, or rewrites its text and parameters; what it leaves goes to H2 (an error that the stand-in's
 * own function raised there reaches the program as raised). Values and metadata read from H2's result sets pass
 * through {@link #readValue} and {@link #readMetaData}, the database's metadata through
 * {@link #readMetaData(Connection, DatabaseMetaData)}.
 *
 * <p>Use: subclass it with the engine's URL prefix and the driver interfaces the program casts connections to,
 * register an instance in a static block, and name the subclass and a URL such as
 * <code>jdbc:engine:target/engine-data</code> (a path on this machine) in the connection settings:
 * <pre>
 * public class EngineStandIn extends StandInDriver {
 *   static { register(new EngineStandIn()); }
 *   public EngineStandIn() { super("jdbc:engine:", ";MODE=...", EngineConnection.class); }
 *   protected void initialize(Connection h2) throws SQLException { ... CREATE TABLE IF NOT EXISTS (the catalog) }
 *   protected Object execute(Call call) throws SQLException {
 *     if (call.sql.startsWith("XQUERY ")) return aResultSet;    // answered here: a ResultSet, or an update count
 *     call.sql = call.sql.replace(...);                          // or rewritten (parameters too), then run by H2
 *     return null;
 *   }
 * }
 * </pre>
 * Parameters reach it as values: streams and readers are read when the statement executes, as a driver reads them
 * (to <code>byte[]</code> and <code>String</code>), LOBs likewise, <code>setNull</code> gives <code>null</code>. A
 * BLOB read from a result set streams only while the result set is open.
 * Answered result sets can be built with H2's <code>org.h2.tools.SimpleResultSet</code>; {@link #evaluateXQuery}
 * evaluates an XQuery with Saxon-HE.
 */
public abstract class StandInDriver implements Driver {

  private final String prefix;

  private final String h2Settings;

  private final Class<?>[] connectionInterfaces;

  /**
   * @param prefix The URL prefix this stand-in accepts, e.g. <code>jdbc:db2:</code>.
   * @param h2Settings Settings appended to H2's URL, e.g. <code>;MODE=DB2</code>, or "".
   * @param connectionInterfaces Driver interfaces the connections also implement (their own methods are not
   *          supported).
   */
  protected StandInDriver(String prefix, String h2Settings, Class<?>... connectionInterfaces) {
    this.prefix = prefix;
    this.h2Settings = h2Settings;
    this.connectionInterfaces = connectionInterfaces;
  }

  /**
   * Registers a stand-in with the driver manager.
   */
  protected static void register(StandInDriver driver) {
    try {
      DriverManager.registerDriver(driver);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Creates what the engine keeps (its catalog), once for each connection; must tolerate what a former process
   * left (<code>IF NOT EXISTS</code>).
   *
   * @param h2 The H2 connection.
   */
  protected void initialize(Connection h2) throws SQLException {
  }

  /**
   * Answers or rewrites one statement.
   *
   * @param call The statement: its text and parameters can be changed before H2 runs it.
   * @return A {@link ResultSet} or an update count ({@link Number}) when answered here, <code>null</code> to let H2
   *         run the call.
   */
  protected abstract Object execute(Call call) throws SQLException;

  /**
   * Answers a method of the driver interfaces the connections implement (one that <code>Connection</code> lacks).
   *
   * @param connection The connection.
   */
  protected Object answer(Connection connection, Method method, Object[] args) throws SQLException {
    throw new SQLFeatureNotSupportedException(method.getName());
  }

  /**
   * @return The metadata of a connection, built on H2's.
   */
  protected DatabaseMetaData readMetaData(Connection h2, DatabaseMetaData metaData) throws SQLException {
    return metaData;
  }

  /**
   * @param type <code>PreparedStatement</code> or <code>CallableStatement</code>.
   * @return The interface the prepared statements of that type implement: the type or a driver's subtype of it.
   */
  protected Class<?> statementType(Class<?> type) {
    return type;
  }

  /**
   * @return The value <code>getObject</code> gives for a column of a result set read from H2.
   */
  protected Object readValue(ResultSet h2, int column) throws SQLException {
    return h2.getObject(column);
  }

  /**
   * @return The metadata of a result set read from H2.
   */
  protected ResultSetMetaData readMetaData(ResultSet h2) throws SQLException {
    return h2.getMetaData();
  }

  /**
   * One statement as the program sent it.
   */
  public static class Call {

    /**
     * The H2 connection.
     */
    public final Connection connection;

    /**
     * The text.
     */
    public String sql;

    /**
     * The parameters' values; index 0 holds parameter 1.
     */
    public final List<Object> parameters;

    /**
     * The values of the out parameters of a call answered by the stand-in, by index.
     */
    public final Map<Integer, Object> out = new HashMap<>();

    Call(Connection connection, String sql, List<Object> parameters) {
      this.connection = connection;
      this.sql = sql;
      this.parameters = parameters;
    }

    /**
     * @return The value of a parameter, counted from 1.
     */
    public Object parameter(int index) {
      return index <= parameters.size() ? parameters.get(index - 1) : null;
    }

    /**
     * Runs a statement on H2 with the given parameters.
     *
     * @return The update count.
     */
    public int update(String sql, Object... values) throws SQLException {
      try (PreparedStatement statement = prepare(sql, values)) {
        return statement.executeUpdate();
      }
    }

    /**
     * Runs a query on H2 with the given parameters; the result set closes its statement.
     */
    public ResultSet query(String sql, Object... values) throws SQLException {
      PreparedStatement statement = prepare(sql, values);
      statement.closeOnCompletion();
      return statement.executeQuery();
    }

    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
      PreparedStatement statement = connection.prepareStatement(sql);
      for (int i = 0; i < values.length; i++) {
        statement.setObject(i + 1, values[i]);
      }
      return statement;
    }
  }

  /**
   * Runs SQL statements against a stand-in's database and prints what they give (the engine's command line).
   *
   * @param url The stand-in's URL.
   */
  protected static void runStatements(String url, String... statements) throws SQLException {
    try (Connection connection = DriverManager.getConnection(url)) {
      for (String sql : statements) {
        try (Statement statement = connection.createStatement()) {
          if (statement.execute(sql)) {
            ResultSet rs = statement.getResultSet();
            while (rs.next()) {
              StringBuilder row = new StringBuilder();
              for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                row.append(c > 1 ? "\t" : "").append(rs.getString(c));
              }
              System.out.println(row);
            }
          } else {
            System.out.println(statement.getUpdateCount() + " rows.");
          }
        }
      }
    }
  }

  /**
   * Evaluates an XQuery with Saxon-HE.
   *
   * @param query The query.
   * @param functions Extension functions the query may call (the engine's own functions).
   * @return Each item of the result, serialized (nodes as XML, atomic values as their text).
   */
  public static List<String> evaluateXQuery(String query, ExtensionFunction... functions) throws SQLException {
    return evaluateXQuery(query, Map.of(), processor -> Arrays.asList(functions));
  }

  /**
   * Evaluates an XQuery with Saxon-HE.
   *
   * @param query The query.
   * @param namespaces Prefixes the query may use undeclared, and their namespaces.
   * @param functions Gives the extension functions the query may call (the engine's own functions); they build
   *          nodes with the processor given.
   * @return Each item of the result, serialized (nodes as XML, atomic values as their text).
   */
  public static List<String> evaluateXQuery(String query, Map<String, String> namespaces,
      Function<Processor, List<ExtensionFunction>> functions) throws SQLException {
    Processor processor = new Processor(false);
    functions.apply(processor).forEach(processor::registerExtensionFunction);
    try {
      XQueryCompiler compiler = processor.newXQueryCompiler();
      namespaces.forEach(compiler::declareNamespace);
      XQueryEvaluator evaluator = compiler.compile(query).load();
      List<String> items = new ArrayList<>();
      for (XdmItem item : evaluator.evaluate()) {
        if (item instanceof XdmNode) {
          StringWriter text = new StringWriter();
          Serializer serializer = processor.newSerializer(text);
          serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
          serializer.serializeNode((XdmNode) item);
          items.add(text.toString());
        } else {
          items.add(item.getStringValue());
        }
      }
      return items;
    } catch (SaxonApiException e) {
      throw new SQLException(e.getMessage(), "10505", e);
    }
  }

  /**
   * @return The name of an extension function, e.g. <code>qname("http://...", "db2-fn", "xmlcolumn")</code>.
   */
  public static QName qname(String namespace, String prefix, String local) {
    return new QName(prefix, namespace, local);
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(prefix);
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    // The user and password in info are ignored: H2 is always opened as sa with an empty password,
    // so any credentials connect, whereas a database server checks them.
    Connection h2 = DriverManager.getConnection(
        "jdbc:h2:" + new File(url.substring(prefix.length())).getAbsolutePath() + h2Settings, "sa", "");
    initialize(h2);
    Class<?>[] interfaces = Arrays.copyOf(connectionInterfaces, connectionInterfaces.length + 1);
    interfaces[connectionInterfaces.length] = Connection.class;
    return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), interfaces, new ConnectionHandler(h2));
  }

  private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  private class ConnectionHandler implements InvocationHandler {

    private final Connection h2;

    ConnectionHandler(Connection h2) {
      this.h2 = h2;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      if (name.equals("createStatement")) {
        return statement(proxy, Statement.class, (Statement) StandInDriver.invoke(h2, method, args), null, null);
      } else if (name.equals("prepareStatement") || name.equals("prepareCall")) {
        Class<?> type = name.equals("prepareCall") ? CallableStatement.class : PreparedStatement.class;
        return statement(proxy, type, null, method, args);
      } else if (name.equals("getMetaData")) {
        return readMetaData(h2, h2.getMetaData());
      } else if (name.equals("unwrap")) {
        return ((Class<?>) args[0]).isInstance(proxy) ? proxy : h2.unwrap((Class<?>) args[0]);
      } else if (name.equals("isWrapperFor")) {
        return ((Class<?>) args[0]).isInstance(proxy) || h2.isWrapperFor((Class<?>) args[0]);
      } else if (method.getDeclaringClass().isAssignableFrom(Connection.class)) {
        return StandInDriver.invoke(h2, method, args);
      }
      return answer((Connection) proxy, method, args);
    }

    private Object statement(Object connection, Class<?> type, Statement h2Statement, Method prepare, Object[] args) {
      return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {statementType(type)},
          new StatementHandler(this, connection, h2Statement, prepare, args));
    }
  }

  private class StatementHandler implements InvocationHandler {

    private final ConnectionHandler connection;

    private final Object connectionProxy;

    private final Method prepare;

    private final Object[] prepareArgs;

    /**
     * The arguments of each parameter's set call, read when the statement executes.
     */
    private final List<Object[]> parameters = new ArrayList<>();

    private Statement h2;

    private ResultSet result;

    private Call call;

    private long updateCount = -1;

    private boolean closed;

    private boolean closeOnCompletion;

    StatementHandler(ConnectionHandler connection, Object connectionProxy, Statement h2, Method prepare,
        Object[] prepareArgs) {
      this.connection = connection;
      this.connectionProxy = connectionProxy;
      this.h2 = h2;
      this.prepare = prepare;
      this.prepareArgs = prepareArgs;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      if (prepare != null && name.startsWith("set") && args != null && args.length >= 2
          && args[0] instanceof Integer) {
        int index = (Integer) args[0];
        while (parameters.size() < index) {
          parameters.add(null);
        }
        parameters.set(index - 1, name.equals("setNull") ? null : args);
        return null;
      }
      if (call != null && name.startsWith("get") && args != null && args.length == 1
          && call.out.containsKey(args[0])) {
        return call.out.get(args[0]);
      }
      switch (name) {
        case "clearParameters":
          parameters.clear();
          return null;
        case "execute":
        case "executeQuery":
        case "executeUpdate":
        case "executeLargeUpdate":
          run(proxy, prepare == null ? (String) args[0] : (String) prepareArgs[0]);
          if (name.equals("executeQuery") && result == null) {
            throw new SQLException("Not a query");
          }
          // executeUpdate on a query gives 0 here, because updateCount stays -1 and is raised to
          // 0. JDBC's executeUpdate throws an SQLException for a statement that produces a result
          // set.
          return name.equals("execute") ? (Object) (result != null)
              : name.equals("executeQuery") ? result
              : name.equals("executeUpdate") ? (Object) (int) Math.max(updateCount, 0) : Math.max(updateCount, 0);
        case "getResultSet":
          return result;
        case "getUpdateCount":
          return (int) updateCount;
        case "getLargeUpdateCount":
          return updateCount;
        case "getMoreResults":
          // The current result set is dropped without being closed, whereas JDBC's getMoreResults
          // closes it, so its cursor stays open.
          result = null;
          updateCount = -1;
          return false;
        case "getConnection":
          return connectionProxy;
        case "closeOnCompletion":
          closeOnCompletion = true;
          break;
        case "isClosed":
          return closed;
        case "close":
          closed = true;
          if (h2 != null) {
            h2.close();
          }
          return null;
        default:
      }
      if (h2 != null) {
        return StandInDriver.invoke(h2, method, args);
      }
      // Before its first execute, a prepared statement has no H2 statement. One-argument settings
      // such as setFetchSize or setQueryTimeout fall here and are dropped, giving false, 0 or
      // null. Each execute then prepares a new H2 statement, which lacks them as well. A driver
      // keeps such settings across executions.
      Class<?> type = method.getReturnType();
      return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
    }

    private Object value(Object[] args) throws Exception {
      Object value = args[1];
      if (value instanceof InputStream) {
        InputStream in = (InputStream) value;
        return args.length > 2 ? in.readNBytes(((Number) args[2]).intValue()) : in.readAllBytes();
      } else if (value instanceof Reader) {
        StringWriter text = new StringWriter();
        ((Reader) value).transferTo(text);
        return text.toString();
      } else if (value instanceof Blob) {
        return ((Blob) value).getBytes(1, (int) ((Blob) value).length());
      } else if (value instanceof Clob) {
        return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
      }
      return value;
    }

    private void run(Object statement, String sql) throws Throwable {
      List<Object> values = new ArrayList<>();
      for (Object[] bound : parameters) {
        try {
          values.add(bound == null ? null : value(bound));
        } catch (IOException e) {
          throw new SQLException(e.getMessage(), e);
        }
      }
      call = new Call(connection.h2, sql, values);
      Object answer = execute(call);
      result = null;
      updateCount = -1;
      if (answer instanceof ResultSet) {
        result = (ResultSet) answer;
      } else if (answer != null) {
        updateCount = ((Number) answer).longValue();
      } else {
        boolean isQuery;
        if (prepare == null) {
          isQuery = runOnH2(h2, call.sql);
        } else {
          if (h2 != null) {
            h2.close();
          }
          Object[] args = prepareArgs.clone();
          args[0] = call.sql;
          PreparedStatement prepared = (PreparedStatement) StandInDriver.invoke(connection.h2, prepare, args);
          h2 = prepared;
          if (closeOnCompletion) {
            prepared.closeOnCompletion();
          }
          for (int i = 0; i < call.parameters.size(); i++) {
            prepared.setObject(i + 1, call.parameters.get(i));
          }
          isQuery = runOnH2(prepared, null);
        }
        if (isQuery) {
          ResultSet h2Result = h2.getResultSet();
          result = (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ResultSet.class},
              (proxy, method, args) -> read(h2Result, statement, method, args));
        } else {
          updateCount = h2.getLargeUpdateCount();
        }
      }
    }

    /**
     * Runs a statement on H2; an error that a stand-in's own function raised reaches the program as it was raised.
     */
    private boolean runOnH2(Statement statement, String sql) throws SQLException {
      try {
        return sql == null ? ((PreparedStatement) statement).execute() : statement.execute(sql);
      } catch (SQLException e) {
        throw e.getCause() instanceof SQLException ? (SQLException) e.getCause() : e;
      }
    }

    private Object read(ResultSet h2Result, Object statement, Method method, Object[] args) throws Throwable {
      switch (method.getName()) {
        case "getObject":
          if (args.length == 1) {
            return readValue(h2Result,
                args[0] instanceof Integer ? (Integer) args[0] : h2Result.findColumn((String) args[0]));
          }
          break;
        case "getMetaData":
          return readMetaData(h2Result);
        case "getStatement":
          return statement;
        case "getBlob":
          Blob blob = (Blob) StandInDriver.invoke(h2Result, method, args);
          return blob == null ? null : Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Blob.class},
              (proxy, lobMethod, lobArgs) -> lob(h2Result, StandInDriver.invoke(blob, lobMethod, lobArgs)));
        default:
      }
      return StandInDriver.invoke(h2Result, method, args);
    }

    /**
     * @return What a LOB's method gave; a stream of it reads only while the result set is open, as a driver frees
     *         the LOB when its cursor closes.
     */
    private Object lob(ResultSet h2Result, Object value) {
      return !(value instanceof InputStream) ? value : new FilterInputStream((InputStream) value) {
        @Override
        public int read() throws IOException {
          check();
          return super.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
          check();
          return super.read(b, off, len);
        }

        private void check() throws IOException {
          try {
            if (h2Result.isClosed()) {
              throw new IOException("The LOB is freed: its result set is closed");
            }
          } catch (SQLException e) {
            throw new IOException(e);
          }
        }
      };
    }
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
