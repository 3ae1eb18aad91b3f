package ro.dalvetec.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import ro.dalvetec.contentcompletion.xml.FunctionDefinition;
import ro.dalvetec.db.actions.Action;
import ro.dalvetec.db.actions.AddChildAction;
import ro.dalvetec.db.actions.DbAction;
import ro.dalvetec.db.actions.NodeAction;
import ro.dalvetec.db.actions.OpenAction;
import ro.dalvetec.db.actions.ActionKind;
import ro.dalvetec.db.actions.DatabaseAction;
import ro.dalvetec.db.actions.DbUnregisterAction;
import ro.dalvetec.db.actions.DeleteAction;
import ro.dalvetec.db.actions.NewFileAction;
import ro.dalvetec.db.actions.RegisterSchemaAction;
import ro.dalvetec.db.actions.RenameAction;
import ro.dalvetec.db.components.ComponentProcessor;
import ro.dalvetec.db.actions.UploadAction;
import ro.dalvetec.db.connection.ConnectionData;
import ro.dalvetec.db.connection.ConnectionProperties;
import ro.dalvetec.db.core.DBMessagePresenter;
import ro.dalvetec.db.factory.ConnectionFactory;
import ro.dalvetec.db.model.DatabaseController;
import ro.dalvetec.db.core.DBSourceDriverInfo;
import ro.dalvetec.db.core.ResultContext;
import ro.dalvetec.db.model.DatabaseNode;
import ro.dalvetec.db.nxd.NXDCollectionNode;
import ro.dalvetec.db.nxd.NXDConnector;
import ro.dalvetec.db.nxd.NXDNode;
import ro.dalvetec.db.nxd.NxdSession;
import ro.dalvetec.db.nxd.db2.DB2Session;
import ro.dalvetec.db.nxd.berkeley.BerkeleyContainer;
import ro.dalvetec.db.nxd.berkeley.BerkeleySession;
import ro.dalvetec.db.nxd.exist.BreakpointHandler;
import ro.dalvetec.db.nxd.exist.ExistCollection;
import ro.dalvetec.db.nxd.exist.ExistResource;
import ro.dalvetec.db.nxd.exist.ExistSession;
import ro.dalvetec.db.nxd.results.XQueryResult;
import ro.dalvetec.db.nxd.xqj.XQJSession;
import ro.dalvetec.db.actions.ActionType;
import ro.dalvetec.db.actions.CreateAction;
import ro.dalvetec.db.actions.MoveAction;
import ro.dalvetec.db.nodeactions.UnregisterXmlSchemaAction;
import ro.dalvetec.db.nodeactions.RegisterXmlSchemaAction;
import ro.dalvetec.db.nodeactions.ViewAction;
import ro.dalvetec.db.model.TableModel;
import ro.dalvetec.db.nxd.NativeXmlResource;
import ro.dalvetec.db.nxd.oracle.OracleXmlResultSetModel;
import ro.dalvetec.db.nxd.oracle.OracleXmlTable;
import ro.dalvetec.db.oracle.OracleRootNode;
import ro.dalvetec.db.actions.RegisterAction;
import ro.dalvetec.db.tree.BaseNode;
import ro.dalvetec.db.tree.QueryNode;
import ro.dalvetec.db.tree.TableNode;
import ro.dalvetec.db.nxd.ResourcePath;
import ro.dalvetec.db.xmldb.oracle.OracleSession;
import ro.dalvetec.db.xmldb.oracle.OracleTableModel;
import ro.dalvetec.db.postgres.PostgresSession;
import ro.dalvetec.db.postgres.PostgresTableModel;
import ro.dalvetec.db.sqlserver.SQLServerSession;
import ro.dalvetec.db.xsr.db2.Db2ResultTable;
import ro.dalvetec.db.xsr.db2.UrlOpener;
import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.exml.editor.xmleditor.ErrorListException;
import ro.dalvetec.exml.editor.xmleditor.transform.ParamDescriptor;
import ro.dalvetec.transform.xquery.XQueryTarget;
import ro.dalvetec.util.ClassLoaderProvider;
import ro.dalvetec.xml.transformer.XQueryConnector;

/**
 * The start: reads a connection settings file, creates the session of the connector it names, and runs one
 * command against it.
 *
 * <pre>
 * DatabaseExplorer settings.properties command [arguments...]
 *   tree [schema]                    the tables of a schema
 *   show table                       the rows of a table
 *   load table row column [file]     load an XML file into a cell; no file cancels
 *   set table row column value       set a cell
 *   insert table value...            insert a row, one value a column
 * </pre>
 * Rows count from 0; the pending new row is the one after the last. A column is given by name or number.
 * For the native XML databases (connector <code>exist</code>), paths are '/'-separated names from the root:
 * <pre>
 *   tree [path]                      the children of a node
 *   do path action [answers...]      a node's action; the answers go to its dialogs. Resources: open, save
 *                                    (answer: a local file; creates what is missing), unlock, delete, rename,
 *                                    copy, move, backup, properties. Collections: new-collection, new-file,
 *                                    upload (answers: local files and folders), delete, rename, copy, move,
 *                                    properties
 *   query file [name=value...] [@input.xml]   run an XQuery with external parameters and an input document
 *   validate file                    check an XQuery
 *   functions | version | collections       built-in functions, server version check, all collection paths
 *   dbgp path-or-URL                 the debugger URI of a resource
 * </pre>
 * Berkeley DB XML (connector <code>berkeley</code>; the environment's <code>home</code> folder and
 * <code>logLevel</code> in the settings) offers <code>tree</code>, <code>query</code>, <code>validate</code>,
 * <code>functions</code> and <code>do</code>: on <code>/</code> add-container; on a container upload (answers:
 * local files), delete, rename; on a document open, save.
 * Any XQJ driver (connector <code>xqj</code>; its data source class, jar files and <code>property.NAME</code>
 * properties in the settings) offers <code>tree</code>, <code>query</code> and <code>validate</code>, and
 * <code>properties</code>: the driver's property names. MarkLogic (connector <code>marklogic</code>, settings
 * <code>host</code>, <code>port</code>, <code>user</code>, <code>password</code>): see {@link MarkLogicCommands}.
 * DB2 (connector <code>db2</code>) offers <code>tree [path]</code> (from the catalog: schemas, each one's XML
 * Schemas Repository and tables; registered schemas; their documents), <code>do path action [answers...]</code>
 * (<code>register</code> on a repository, answers: name, <code>location=file</code> of the primary document,
 * comment, then <code>location=file</code> of each dependent one; <code>unregister</code> on a schema;
 * <code>open</code> on a document), <code>query file</code>, <code>functions</code>, <code>sql file</code> (a
 * result grid), and the table commands with <code>bytes table row column</code> (a cell as the editor gets it),
 * <code>validate table row column [schema]</code> and <code>load table row column [file [schema]]</code>.
 * SQL Server (connector <code>sqlserver</code>) offers <code>tree [path]</code> (databases, their schemas, each
 * one's XML Schemas Repository and tables, its collections, their namespaces), <code>do path action
 * [answers...]</code> (<code>register</code> on a repository, answers: name, then files; <code>add</code> (a file)
 * and <code>unregister</code> (yes/no) on a collection; <code>open</code> on a namespace), <code>query file
 * [name=value...]</code>, <code>functions</code>, the table commands, and <code>cell table row column</code> (a
 * cell as the editor opens it).
 * Oracle XML DB (connector <code>oracle</code>) offers <code>tree [path]</code> (the XML Repository's folders and
 * files, the XML Schemas Repository, the schemas and their tables), <code>do path action [answers...]</code>
 * (folders: new-folder, import, delete, properties, open; files: open, save, rename, move, delete, properties;
 * register on the schema repository, view and unregister on a schema), <code>query file</code>,
 * <code>functions</code>, <code>show schema/table</code>, <code>load schema/table row column [file]</code>,
 * <code>cell table row column</code> and, on a table of the JDBC tree, <code>delete table row</code>.
 */
public class DatabaseExplorer {

  private final PrintStream out;

  public DatabaseExplorer(PrintStream out) {
    this.out = out;
  }

  public static void main(String[] args) throws Exception {
    // Exit code 2 is a usage error and 1 a failed command. The failure message goes to standard
    // output.
    if (args.length < 2) {
      System.err.println("Usage: DatabaseExplorer settings.properties command [arguments...]");
      System.exit(2);
    }
    try {
      new DatabaseExplorer(System.out).run(args);
    } catch (Exception e) {
      System.out.println("Error: " + e.getMessage());
      System.exit(1);
    }
  }

  /**
   * Runs one command.
   *
   * @param args The settings file, the command and its arguments.
   */
  public void run(String[] args) throws Exception {
    // FileReader reads the settings with the platform's default charset.
    Properties settings = new Properties();
    try (Reader reader = new FileReader(args[0])) {
      settings.load(reader);
    }
    // Drops the settings file and the command, so argument indexes in the command methods count
    // from the first command argument.
    List<String> arguments = Arrays.asList(args).subList(2, args.length);
    DBConnectionInfo info = new DBConnectionInfo(settings);
    DBMessagePresenter presenter = message -> out.println("Error: " + message);
    // String.valueOf turns a null connector into "null", which the switch can take. The run then
    // ends in the unknown-connector error instead of a NullPointerException.
    switch (String.valueOf(info.getConnector())) {
      case "postgres":
        NxdSession session = new PostgresSession(info,
            new ConnectionProperties(answers(arguments, "load".equals(args[1]) ? 3 : arguments.size()), presenter));
        try {
          runTableCommand(session, args[1], arguments);
        } finally {
          session.close();
        }
        break;
      case "exist":
        // For do, the path and the action come first and the answers follow; other commands leave
        // the dialogs without answers.
        ExistSession exist = new ExistSession(info,
            new ConnectionFactory(answers(arguments, "do".equals(args[1]) ? 2 : arguments.size()), out::println));
        try {
          runNxdCommand(exist, args[1], arguments);
        } finally {
          exist.closeConnector();
        }
        break;
      case "berkeley":
        BerkeleySession berkeley = new BerkeleySession(info,
            new ConnectionFactory(answers(arguments, "do".equals(args[1]) ? 2 : arguments.size()), out::println));
        try {
          if ("do".equals(args[1])) {
            print(berkeleyAction(berkeley, arguments.get(0), arguments.get(1)));
          } else {
            runXQueryCommand(berkeley, args[1], arguments);
          }
        } finally {
          berkeley.closeConnector();
        }
        break;
      case "oracle":
        OracleSession oracle = new OracleSession(info, answers(arguments,
            "do".equals(args[1]) ? 2 : "load".equals(args[1]) ? 3 : arguments.size()));
        oracle.setMessagePresenter(out::println);
        oracle.setUrlOpener((url, type) -> {
          // The opener prints the resource's content as UTF-8 text.
          try (InputStream in = oracle.getInputStream(oracle.toResourcePath(url))) {
            out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
          }
        });
        try {
          runOracleCommand(oracle, args[1], arguments);
        } finally {
          oracle.closeConnector();
        }
        break;
      case "xqj":
        XQJSession xqj = new XQJSession(info, new ConnectionFactory(answers(arguments, arguments.size()), presenter));
        // A comma-separated list of jar files for the driver's class loader.
        List<String> libraries = Arrays.asList(settings.getProperty("libraries").split(","));
        xqj.initializeDataSource(
            ClassLoaderProvider.getInstance().requestClassLoader(getClass().getClassLoader(), libraries, 0),
            new DBSourceDriverInfo(info.getDriverClass(), libraries));
        if ("properties".equals(args[1])) {
          Arrays.stream(xqj.getSupportedProperties()).forEach(out::println);
        } else {
          runXQueryCommand(xqj, args[1], arguments);
        }
        break;
      case "marklogic":
        // With the action cancel, as in "do path cancel ...", the answers start one argument
        // later, at the fourth.
        boolean cancel = "do".equals(args[1]) && arguments.size() > 1 && "cancel".equals(arguments.get(1));
        DatabaseController controller = new DatabaseController(info,
            answers(arguments, "do".equals(args[1]) ? (cancel ? 3 : 2) : arguments.size()), out::println);
        new MarkLogicCommands(out, controller).run(args[1], arguments);
        break;
      case "sqlserver":
        SQLServerSession sqlServer = new SQLServerSession(info,
            new ConnectionData(answers(arguments, "load".equals(args[1]) ? 3 : "do".equals(args[1]) ? 2 : 99), out::println));
        // The field is static, so whatever the SQL Server session opens is printed as text.
        UrlOpener.editor = (contentType, text) -> out.println(text);
        try {
          runSqlServerCommand(sqlServer, args[1], arguments);
        } finally {
          sqlServer.close();
        }
        break;
      case "db2":
        // validate and load take table, row and column before their answers; do takes path and
        // action.
        int first = "do".equals(args[1]) ? 2 : "validate".equals(args[1]) || "load".equals(args[1]) ? 3 : arguments.size();
        DB2Session db2 = new DB2Session(info, new ComponentProcessor(answers(arguments, first), out::println));
        try {
          db2.getJdbcConnection();
          runDb2Command(db2, args[1], arguments);
        } finally {
          db2.close();
        }
        break;
      default:
        throw new IllegalArgumentException("Unknown connector: " + info.getConnector());
    }
  }

  /**
   * @return The dialogs, answered by the arguments from the given one on.
   */
  private static CommandLineDialogs answers(List<String> arguments, int first) {
    // Math.min keeps subList in range when fewer arguments were given than the first answer's
    // index; the dialogs then get no answers.
    return new CommandLineDialogs(arguments.subList(Math.min(first, arguments.size()), arguments.size()));
  }

  private void runTableCommand(NxdSession session, String command, List<String> arguments) throws Exception {
    // Without a schema argument, null is passed for the schema.
    if ("tree".equals(command)) {
      session.getTableNames(arguments.isEmpty() ? null : arguments.get(0)).forEach(out::println);
      return;
    }
    // A qualified name splits at its last dot: "a.b.c" is schema "a.b", table "c". With no dot the
    // schema is null.
    String table = arguments.get(0);
    int dot = table.lastIndexOf('.');
    runGridCommand(session.openTable(dot < 0 ? null : table.substring(0, dot), table.substring(dot + 1)), command,
        arguments);
  }

  /**
   * Runs a table command on a grid: show, load, set (no value sets null), insert.
   */
  private void runGridCommand(DBTableModel model, String command, List<String> arguments) throws Exception {
    switch (command) {
      case "show":
        printRows(model);
        break;
      case "load":
        int row = Integer.parseInt(arguments.get(1));
        int column = column(model, arguments.get(2));
        // PostgreSQL and Oracle grids load through their own XML import; any other model loads
        // through updateCell. False is reported as cancelled.
        boolean loaded = model instanceof PostgresTableModel p ? p.setValueFromXmlFile(row, column)
            : model instanceof OracleXmlTable ? ((OracleXmlTable) model).importXmlFile(row, column)
            : model.updateCell(row, column);
        out.println(loaded ? "Loaded: " + model.getValueAt(row, column) : "Cancelled.");
        break;
      case "set":
        // With no fourth argument the cell is set to null.
        model.setValueAt(arguments.size() > 3 ? arguments.get(3) : null, Integer.parseInt(arguments.get(1)),
            column(model, arguments.get(2)));
        break;
      case "insert":
        // Argument c goes to column c, so column 0 is never set. The values fill the pending last
        // row before insertRow stores it.
        for (int c = 1; c < arguments.size(); c++) {
          model.setValueAt(arguments.get(c), model.getRowCount() - 1, c);
        }
        model.insertRow();
        out.println("Inserted.");
        break;
      default:
        throw new IllegalArgumentException("Unknown command: " + command);
    }
  }

  /**
   * The SQL Server commands: the tree's nodes and their actions, queries, functions, and the table commands.
   */
  private void runSqlServerCommand(SQLServerSession session, String command, List<String> arguments)
      throws Exception {
    switch (command) {
      case "tree":
        for (Object child : node(session.getRoot(), arguments.isEmpty() ? "" : arguments.get(0)).getInternalList(false)) {
          out.println(((DatabaseNode) child).getName() + (((DatabaseNode) child).allowsChildren() ? "/" : ""));
        }
        break;
      case "do":
        // Action names map to the action classes the node is asked for. An unknown name gives a
        // null key and the error below.
        Class key = Map.of("open", OpenAction.class, "register", NodeAction.class, "unregister", DeleteAction.class,
            "add", AddChildAction.class).get(arguments.get(1));
        Object action = key == null ? null : node(session.getRoot(), arguments.get(0)).getAction(key);
        if (action == null) {
          throw new IllegalArgumentException("Unknown action: " + arguments.get(1));
        }
        // perform() counts as done only when it returns Boolean.TRUE; a DbAction reports through
        // its boolean.
        boolean done = action instanceof Action a ? Boolean.TRUE.equals(a.perform()) : ((DbAction) action).execute();
        out.println(done ? "Done." : "Not done.");
        break;
      case "query":
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Each parameter is name=value, split at the first '=', so a value may hold '='. Every
        // argument after the file must contain '='.
        arguments.subList(1, arguments.size()).forEach(a -> params.put(a.substring(0, a.indexOf('=')),
            a.substring(a.indexOf('=') + 1)));
        try {
          XQueryResult items = session.evaluateXQueryAsResultSet(Files.readString(Path.of(arguments.get(0))), null,
              params, null, null, false, (XQueryTarget) null);
          // A null result prints nothing.
          for (String item = items == null ? null : items.nextItem(); item != null; item = items.nextItem()) {
            out.println(item);
          }
        } catch (TransformerException e) {
          out.println("Error: " + e.getMessage());
        }
        break;
      case "functions":
        for (FunctionDefinition function : session.getBuiltInFunctionProvider().getFunctions()) {
          out.println(function.getSignature() + "  {" + function.getNamespace() + "}");
        }
        break;
      case "cell":
        String table = arguments.get(0);
        int dot = table.lastIndexOf('.');
        DBTableModel model = session.openTable(dot < 0 ? null : table.substring(0, dot), table.substring(dot + 1));
        Object value = model.getValueAt(Integer.parseInt(arguments.get(1)), column(model, arguments.get(2)));
        byte[] bytes = session.getBytes(value);
        // The cell's bytes are read as UTF-8 here; the db2 bytes command reads them as UTF-16.
        out.println(bytes == null ? "(null)" : new String(bytes, StandardCharsets.UTF_8));
        break;
      default:
        runTableCommand(session, command, arguments);
    }
  }

  /**
   * @param path Names from the root's children down, '/'-separated; a name may hold '/' itself.
   * @return The node at that path, the root for "".
   */
  private static DatabaseNode node(DatabaseNode root, String path) throws Exception {
    DatabaseNode node = root;
    for (String rest = path; !rest.isEmpty();) {
      DatabaseNode next = null;
      for (Object child : node.getInternalList(false)) {
        String name = ((DatabaseNode) child).getName();
        // A child matches if it is the whole rest or a leading name followed by '/'. Of several
        // matches the longest name wins, since names may hold '/'. With children "a" and "a/b" and
        // the path "a/b/c", "a/b" is taken and "c" remains.
        if ((rest.equals(name) || rest.startsWith(name + "/"))
            && (next == null || name.length() > next.getName().length())) {
          next = (DatabaseNode) child;
        }
      }
      if (next == null) {
        throw new IllegalArgumentException("No such node: " + rest);
      }
      node = next;
      // Drops the matched name and its '/'. Math.min covers an exact match, which leaves the empty
      // rest that ends the loop.
      rest = rest.substring(Math.min(rest.length(), next.getName().length() + 1));
    }
    return node;
  }

  private void runNxdCommand(ExistSession session, String command, List<String> arguments) throws Exception {
    switch (command) {
      case "do":
        print(nxdAction(session, arguments.get(0), arguments.get(1)));
        break;
      case "version":
        out.println("eXist 1.5 or newer: " + session.isVersion1_5OrNewer());
        break;
      case "collections":
        Arrays.stream(ExistSession.getAllCollections(session.getSessionInfo())).forEach(out::println);
        break;
      case "dbgp":
        String source = arguments.get(0);
        // An argument holding ':' is taken as a URL, and any other as a database path.
        out.println(BreakpointHandler.toDbgpUri(source.contains(":") ? new URL(source)
            : session.createResourceURL(session.createNXDLocator(source))));
        break;
      default:
        runXQueryCommand(session, command, arguments);
    }
  }

  private void runDb2Command(DB2Session session, String command, List<String> arguments) throws Exception {
    switch (command) {
      case "tree":
        for (Object child : node(session.getCatalogNode(), arguments.isEmpty() ? "" : arguments.get(0))
            .getInternalList(false)) {
          out.println(((DatabaseNode) child).getName() + (((DatabaseNode) child).allowsChildren() ? "/" : ""));
        }
        return;
      case "do":
        DatabaseNode node = node(session.getCatalogNode(), arguments.get(0));
        String name = arguments.get(1);
        DbAction action = "register".equals(name) ? node.getAction(RegisterSchemaAction.class)
            : "unregister".equals(name) ? node.getAction(DbUnregisterAction.class)
            : "open".equals(name) ? node.getDoubleClickAction() : null;
        if (action == null) {
          throw new IllegalArgumentException("Unknown action: " + name);
        }
        // Documents the action opens are printed instead of going to an editor.
        UrlOpener.editor = (contentType, text) -> out.println(text);
        out.println(action.execute() ? "Done." : "Not done.");
        return;
      case "query":
        var result = session.evaluateXQueryAsResultSet(Files.readString(new File(arguments.get(0)).toPath()),
            null, null, null, null, false, null);
        for (String item = result == null ? null : result.nextItem(); item != null; item = result.nextItem()) {
          out.println(item);
        }
        return;
      case "functions":
        for (FunctionDefinition function : session.getBuiltInFunctionProvider().getFunctions()) {
          out.println(function.getSignature());
        }
        return;
      case "sql":
        String sql = Files.readString(new File(arguments.get(0)).toPath());
        Db2ResultTable grid = new Db2ResultTable(session.getJdbcConnection().createStatement().executeQuery(sql),
            session, new ResultContext(), new ResultRequest(), sql, -1, null, false);
        // Row -1 prints the column names. Unlike printRows, every row is printed.
        for (int row = -1; row < grid.getRowCount(); row++) {
          StringBuilder line = new StringBuilder();
          for (int c = 0; c < grid.getMetaData().getColumnCount(); c++) {
            line.append(c > 0 ? "\t" : "").append(row < 0 ? grid.getMetaData().getColumnName(c) : grid.getValueAt(row, c));
          }
          out.println(line);
        }
        return;
      // Every case above returns, so the code after the switch runs only for commands the switch
      // does not take.
      default:
    }
    // Commands other than bytes, validate and load are the common table commands.
    if (!Arrays.asList("bytes", "validate", "load").contains(command)) {
      runTableCommand(session, command, arguments);
      return;
    }
    String table = arguments.get(0);
    int dot = table.lastIndexOf('.');
    DBTableModel model = session.openTable(dot < 0 ? null : table.substring(0, dot), table.substring(dot + 1));
    int row = Integer.parseInt(arguments.get(1));
    int column = column(model, arguments.get(2));
    if ("bytes".equals(command)) {
      byte[] bytes = session.getBytes(model.getValueAt(row, column));
      out.println(bytes == null ? "(null)" : new String(bytes, StandardCharsets.UTF_16));
    } else if ("validate".equals(command)) {
      try {
        // A false result is reported as cancelled. An SQLException is reported as an invalid
        // document.
        out.println(model.validateCell(row, column) ? "Valid." : "Cancelled.");
      } catch (SQLException e) {
        out.println("Not valid.");
      }
    } else {
      out.println(model.insertCellValue(row, column) ? "Loaded: " + model.getValueAt(row, column) : "Cancelled.");
    }
  }

  /**
   * S must both list nodes for tree and run XQuery for query, validate and functions.
   */
  private <S extends NXDConnector & XQueryConnector> void runXQueryCommand(S session, String command,
      List<String> arguments) throws Exception {
    switch (command) {
      case "tree":
        for (Object child : children(session, arguments.isEmpty() ? "" : arguments.get(0))) {
          out.println(((NXDNode) child).getName() + (child instanceof NXDCollectionNode ? "/" : ""));
        }
        break;
      case "query":
        runQuery(session, new File(arguments.get(0)), arguments.subList(1, arguments.size()));
        break;
      case "functions":
        for (FunctionDefinition function : session.getBuiltInFunctionProvider().getFunctions()) {
          out.println(function.getSignature());
        }
        break;
      case "validate":
        File query = new File(arguments.get(0));
        try {
          session.validateQuery(Files.readString(query.toPath()), query.toURI().toString());
          out.println("Valid.");
        } catch (ErrorListException e) {
          for (DocumentPositionedInfo error : e.getErrors()) {
            String at = error.getLine() > 0 ? " at line " + error.getLine() + ", column " + error.getColumn() : "";
            out.println("Error" + at + ": " + error.getMessage());
          }
        }
        break;
      default:
        throw new IllegalArgumentException("Unknown command: " + command);
    }
  }

  private static List children(NXDConnector session, String path) throws Exception {
    List nodes = session.getInternalList(false);
    // Empty names are skipped, so a leading, trailing or doubled '/' is ignored, and both "" and
    // "/" list the root's children.
    for (String name : path.split("/")) {
      nodes = name.isEmpty() ? nodes : find(nodes, name).getInternalList(false);
    }
    return nodes;
  }

  private static NXDNode find(List nodes, String name) {
    for (Object node : nodes) {
      if (((NXDNode) node).getName().equals(name)) {
        return (NXDNode) node;
      }
    }
    throw new IllegalArgumentException("No such node: " + name);
  }

  /**
   * @return The node at a '/'-separated path.
   */
  private static NXDNode node(NXDConnector session, String path) throws Exception {
    int slash = path.lastIndexOf('/');
    // The parent is everything before the last '/', and the name is what follows: "db/apps/x.xml"
    // looks up "x.xml" among the children of "db/apps". With no '/', Math.max makes the parent the
    // root.
    return find(children(session, path.substring(0, Math.max(slash, 0))), path.substring(slash + 1));
  }

  private Object nxdAction(ExistSession session, String path, String action) throws Exception {
    // save goes to the locator without looking the node up, so it also works for a resource that
    // does not exist yet.
    if ("save".equals(action)) {
      return save(session, path);
    }
    NXDNode node = node(session, path);
    if (node instanceof ExistCollection c) {
      switch (action) {
        case "new-collection": return c.createCollection();
        case "new-file":
          Object file = c.getAction(NewFileAction.class).perform();
          // A cancelled dialog gives null, which print shows as Cancelled.
          return file == null ? null : ((NXDNode) file).getLocator();
        case "upload": return c.getAction(UploadAction.class).perform() + " files uploaded.";
        case "copy": return c.copyTarget(null, null);
        case "move": return c.moveTarget(null, null);
        case "properties": return c.getProperties();
        case "delete":
        case "rename":
          Action a = c.getAction("delete".equals(action) ? DeleteAction.class : RenameAction.class);
          // A collection may offer no delete or rename action.
          return a == null ? "Not available." : a.perform();
        default:
      }
    } else if (node instanceof ExistResource r) {
      switch (action) {
        case "open": return r.getAction(ActionKind.class).perform();
        case "properties": return r.getAction(DatabaseAction.class).perform();
        case "unlock": return r.unlock(session.createResourceURL(r.getLocator()));
        case "rename": return r.rename();
        case "copy": return r.copyResource(null, null);
        case "move": return r.moveResource(null, null);
        case "delete":
          r.remove();
          return "Deleted.";
        case "backup":
          String extension = session.getDialogsProvider().showInputDialog("Backup extension", null, "bak");
          // A cancelled extension dialog still makes the backup, with the extension bak.
          return ((NXDNode) r.createBackup(extension == null ? "bak" : extension)).getLocator();
        default:
      }
    }
    throw new IllegalArgumentException("Unknown action: " + action);
  }

  /**
   * Stores the local file the dialogs name as the resource at the path.
   */
  private static Object save(NXDConnector session, String path) throws Exception {
    // A cancelled chooser returns null; nothing is written and the result is null.
    String file = session.getDialogsProvider().chooseFilePath(null, null);
    if (file != null) {
      try (OutputStream o = session.getOutputStream(session.createNXDLocator(path))) {
        o.write(Files.readAllBytes(new File(file).toPath()));
      }
    }
    return file == null ? null : "Saved.";
  }

  /**
   * A Berkeley DB XML node's action: on the environment (path <code>/</code>) add-container; on a container
   * upload, delete, rename; on a document open, save.
   */
  private Object berkeleyAction(BerkeleySession session, String path, String action) throws Exception {
    // Any path made only of '/' characters, the empty one included, names the environment.
    if ("add-container".equals(action) && path.replace("/", "").isEmpty()) {
      return Boolean.TRUE.equals(session.getAction(ro.dalvetec.db.actions.CreateContainerAction.class).perform())
          ? "Added." : "Not added.";
    }
    if ("save".equals(action)) {
      return save(session, path);
    }
    NXDNode node = node(session, path);
    if (node instanceof BerkeleyContainer c) {
      switch (action) {
        case "upload": return c.addResources() ? "Uploaded." : "Not uploaded.";
        case "delete": return c.getAction(DeleteAction.class).perform();
        case "rename": return Boolean.TRUE.equals(c.getAction(RenameAction.class).perform()) ? "Renamed." : "Not renamed.";
        default:
      }
    } else if ("open".equals(action)) {
      return node.getAction(ActionKind.class).perform();
    }
    throw new IllegalArgumentException("Unknown action: " + action);
  }

  private void runOracleCommand(OracleSession session, String command, List<String> arguments) throws Exception {
    switch (command) {
      case "tree":
        for (Object child : oracleNodes(session, arguments.isEmpty() ? "" : arguments.get(0))) {
          out.println(((DatabaseNode) child).getName() + (((DatabaseNode) child).allowsChildren() ? "/" : ""));
        }
        break;
      case "do":
        print(oracleAction(session, oracleNode(session, arguments.get(0)), arguments.get(1)));
        break;
      case "query":
        StringWriter result = new StringWriter();
        try {
          session.evaluateXQueryAsResultSet(Files.readString(new File(arguments.get(0)).toPath()), arguments.get(0),
              null, null, null, false, null).serialize(new StreamResult(result));
          out.println(result);
        } catch (TransformerException e) {
          out.println("Error: " + e.getMessage());
        }
        break;
      case "functions":
        for (FunctionDefinition function : session.getBuiltInFunctionProvider().getFunctions()) {
          out.println(function.getSignature());
        }
        break;
      case "show":
      case "load":
      case "set":
      case "insert":
      case "cell":
      case "delete":
        DatabaseNode table = oracleNode(session, arguments.get(0));
        // A table of the JDBC tree opens as an XML grid; any other node is taken as a schema
        // table.
        DBTableModel grid = table instanceof TableNode ? openGrid(session, (TableNode) table)
            : session.createSQLTableModel((TableModel) table);
        if ("cell".equals(command)) {
          Object value = grid.getValueAt(Integer.parseInt(arguments.get(1)), column(grid, arguments.get(2)));
          // A null cell prints (null); other cells' bytes are read as UTF-8.
          out.println(value == null ? "(null)" : new String(session.getBytes(value), StandardCharsets.UTF_8));
          break;
        }
        if (table instanceof TableNode) {
          if ("delete".equals(command)) {
            ((OracleXmlResultSetModel) ((OracleXmlTable) grid).dataModel).deleteRow(Integer.parseInt(arguments.get(1)));
            out.println("Deleted.");
          } else {
            runGridCommand(grid, command, arguments);
          }
          break;
        }
        OracleTableModel model = (OracleTableModel) grid;
        if ("show".equals(command)) {
          printRows(model);
          break;
        }
        int row = Integer.parseInt(arguments.get(1));
        int column = column(model, arguments.get(2));
        // The model is told of the change before the new value is read back.
        if (model.importXmlFile(row, column)) {
          model.fireTableCellUpdated(row, column);
          out.println("Loaded: " + model.getValueAt(row, column));
        } else {
          out.println("Cancelled.");
        }
        break;
      default:
        throw new IllegalArgumentException("Unknown command: " + command);
    }
  }

  /**
   * @return The children of the node at a path; a name may hold '/' (a schema URL) when it ends the path.
   */
  private static List oracleNodes(OracleSession session, String path) throws Exception {
    // An empty path lists the roots.
    return path.isEmpty() ? oracleRoots(session) : oracleNode(session, path).getInternalList(false);
  }

  /**
   * @return The session's tree, then the root of the connection's JDBC tree, named by the user.
   */
  private static List oracleRoots(OracleSession session) throws Exception {
    // Copied so that the added JDBC root does not go into the list the session returned.
    List roots = new ArrayList(session.getInternalList(false));
    roots.add(new OracleRootNode(session, session.getSessionInfo().getUsername()));
    return roots;
  }

  /**
   * @return The grid of a table of the JDBC tree, its XMLType cells as text.
   */
  private static OracleXmlTable openGrid(OracleSession session, TableNode node) throws Exception {
    QueryNode query = node.getQueryNode();
    return new OracleXmlTable(query.getTableName(), session, query.getQuery(false, false),
        new TableDescriptor(query.getCatalogName(), query.getSchemaName(), query.getTableName()), null,
        new String[0], query.getXmlColumns());
  }

  private static DatabaseNode oracleNode(OracleSession session, String path) throws Exception {
    List nodes = oracleRoots(session);
    for (String rest = path;;) {
      DatabaseNode next = null;
      for (Object node : nodes) {
        String name = ((DatabaseNode) node).getName();
        // An exact match always wins, and of the prefix matches only the first is kept, unlike the
        // longest-name rule of node(DatabaseNode, String). So a name holding '/' is found reliably
        // only when it ends the path.
        if (rest.equals(name) || rest.startsWith(name + "/") && next == null) {
          next = (DatabaseNode) node;
        }
      }
      if (next == null) {
        throw new IllegalArgumentException("No such node: " + rest);
      }
      rest = rest.substring(Math.min(rest.length(), next.getName().length() + 1));
      if (rest.isEmpty()) {
        return next;
      }
      nodes = next.getInternalList(false);
    }
  }

  private Object oracleAction(OracleSession session, DatabaseNode node, String action) throws Exception {
    if ("save".equals(action)) {
      String file = session.getDialogsProvider().chooseFilePath(null, null);
      if (file != null) {
        ResourcePath resource = ((NativeXmlResource) node).getResourcePath();
        // The resource path is turned into a URL and back into the session's resource path before
        // writing.
        try (OutputStream o = session.getOutputStream(session.toResourcePath(session.createResourceURL(resource)))) {
          o.write(Files.readAllBytes(new File(file).toPath()));
        }
      }
      return file == null ? null : "Saved.";
    }
    Class key = Map.of("open", ActionType.class, "new-folder", CreateAction.class, "import", UploadAction.class,
        "delete", DeleteAction.class, "rename", RenameAction.class, "move", MoveAction.class, "properties",
        DatabaseAction.class, "view", ViewAction.class, "register", RegisterXmlSchemaAction.class, "unregister",
        UnregisterXmlSchemaAction.class).get(action);
    Object a = key == null ? null : node.getAction(key);
    // Nodes of the JDBC tree offer view, register and unregister through other action classes.
    // These are looked up when the first map yields nothing.
    if (a == null && node instanceof BaseNode) {
      a = node.getAction(Map.of("view", ro.dalvetec.db.actions.ViewAction.class, "register", RegisterAction.class,
          "unregister", DeleteAction.class).get(action));
    }
    // A one-element array lets the viewer lambda record that something was shown.
    boolean[] viewed = {false};
    if (a instanceof ro.dalvetec.db.actions.ViewAction) {
      ((ro.dalvetec.db.actions.ViewAction) a).setViewer((url, kind) -> {
        try {
          session.getUrlOpener().open(url, "text/xsd");
          viewed[0] = true;
        } catch (IOException e) {
          // An IOException leaves the viewer wrapped as UncheckedIOException.
          throw new UncheckedIOException(e);
        }
      });
    }
    if (a == null) {
      return "Not available.";
    }
    Object result = ((Action) a).perform();
    if (a instanceof ro.dalvetec.db.actions.ViewAction) {
      return viewed[0];
    }
    // An action returning a list reports how many items it holds.
    return result instanceof List ? ((List<?>) result).size() + " children." : result;
  }

  private void runQuery(XQueryConnector session, File query, List<String> arguments) throws Exception {
    HashMap<ParamDescriptor, Object> params = new HashMap<>();
    String input = null;
    for (String argument : arguments) {
      int eq = argument.indexOf('=');
      // An argument starting with '@' names the input document; if several are given, the last
      // wins. Every other argument must be name=value, split at the first '='.
      if (argument.startsWith("@")) {
        input = argument.substring(1);
      } else {
        params.put(new ParamDescriptor(argument.substring(0, eq)), argument.substring(eq + 1));
      }
    }
    // With no input file the resource is null, which try-with-resources skips on close.
    try (InputStream in = input == null ? null : new FileInputStream(input)) {
      StringWriter result = new StringWriter();
      session.evaluateXQueryAsResultSet(Files.readString(query.toPath()), query.toURI().toString(), params, in, null,
          false, null).serialize(new StreamResult(result));
      out.println(result);
    } catch (TransformerException e) {
      SourceLocator at = e.getLocator();
      // The location is printed only when the exception carries a locator.
      out.println("Error" + (at == null ? "" : " at line " + at.getLineNumber() + ", column " + at.getColumnNumber())
          + ": " + e.getMessage());
    }
  }

  private void print(Object result) {
    // A map prints as "name: value" lines. Null means a dialog was cancelled.
    if (result instanceof Map) {
      ((Map<?, ?>) result).forEach((name, value) -> out.println(name + ": " + value));
    } else {
      out.println(result == null ? "Cancelled." : result);
    }
  }

  private static int column(DBTableModel model, String column) {
    // Column 0 is never matched by name. A column matches its name ignoring case, or a name
    // followed by " [": "doc" finds "DOC [XML]". Anything else must be a number, which may be 0.
    for (int c = 1; c < model.getColumnCount(); c++) {
      if (model.getColumnName(c).equalsIgnoreCase(column)
          || model.getColumnName(c).toUpperCase().startsWith(column.toUpperCase() + " [")) {
        return c;
      }
    }
    // Throws NumberFormatException when the text is neither a column name nor a number.
    return Integer.parseInt(column);
  }

  private void printRows(DBTableModel model) {
    // Row -1 prints the column names. The loop stops before the last row, which is the pending new
    // row.
    for (int row = -1; row < model.getRowCount() - 1; row++) {
      StringBuilder line = new StringBuilder();
      for (int c = 0; c < model.getColumnCount(); c++) {
        line.append(c > 0 ? "\t" : "").append(row < 0 ? model.getColumnName(c) : model.getValueAt(row, c));
      }
      out.println(line);
    }
  }
}
