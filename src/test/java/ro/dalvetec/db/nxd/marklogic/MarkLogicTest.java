package ro.dalvetec.db.nxd.marklogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import com.marklogic.xcc.ValueFactory;
import com.marklogic.xcc.exceptions.RequestException;
import com.marklogic.xcc.types.ValueType;
import com.marklogic.xcc.types.XdmValue;

import ro.dalvetec.db.DatabaseExplorer;
import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.stubs.MarkLogicServer;
import ro.dalvetec.ui.application.WorkTask;

/**
 * The MarkLogic jobs, run through the start against the MarkLogic stand-in started on free ports.
 */
public class MarkLogicTest {

  @ClassRule
  public static TemporaryFolder temp = new TemporaryFolder();

  private static MarkLogicServer server;

  private static String settings;

  /**
   * Starts the server once and writes the default settings with password admin.
   */
  @BeforeClass
  public static void startServer() throws Exception {
    server = MarkLogicServer.start(true);
    settings = settings("admin");
  }

  /**
   * Writes a new properties file with the given password and returns its path. Each call creates a
   * separate file, so the default settings are left untouched.
   */
  private static String settings(String password) throws Exception {
    Properties p = new Properties();
    p.setProperty("connector", "marklogic");
    p.setProperty("host", "127.0.0.1");
    // The port is that of XCC-Documents, so that is the server the explorer connects to.
    p.setProperty("port", String.valueOf(server.getPort("XCC-Documents")));
    p.setProperty("user", "admin");
    p.setProperty("password", password);
    String file = temp.newFile().getPath();
    try (FileWriter w = new FileWriter(file)) {
      p.store(w, null);
    }
    return file;
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.stop();
  }

  private static String run(String... args) throws Exception {
    return runWith(settings, args);
  }

  /**
   * The settings file comes first, then args. Output is trimmed so that one-line results compare
   * without the final newline.
   */
  private static String runWith(String settingsFile, String... args) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new DatabaseExplorer(new PrintStream(out, true, StandardCharsets.UTF_8))
        .run(Stream.concat(Stream.of(settingsFile), Stream.of(args)).toArray(String[]::new));
    return out.toString(StandardCharsets.UTF_8).trim();
  }

  @Test
  public void showsTheAppServerNodes() throws Exception {
    String tree = run("tree");
    // Each server node shows its name, protocol and port, then a tab and its node type in
    // brackets.
    assertTrue(tree, tree.contains("App-Services (HTTP port:" + server.getPort("App-Services") + ")\t[mlAppServerHttp]"));
    assertTrue(tree, tree.contains("XCC-Documents (XDBC port:" + server.getPort("XCC-Documents")
        + ")\t[mlAppServerXdbcCurrent]"));
    assertTrue(tree, tree.contains("TaskServer (TASK)\t[mlAppServerTask]"));
    // info on XCC-Code reports its modules root and database.
    assertTrue(run("info", "XCC-Code").contains("Modules root: /code/\nDatabase: 201"));
  }

  @Test
  public void expandsAServer() throws Exception {
    // An XDBC server expands to its Modules and Database nodes. A server using file-system modules
    // says so in place of a database name, and the task server has only a Database node.
    assertEquals("Modules (DB: Modules, root: /)\t[mlAppServerModules]\nDatabase (Documents)\t[mlDatabase]",
        run("tree", "XCC-Documents"));
    assertTrue(run("tree", "Admin").startsWith("Modules ((file system), root: Admin/)"));
    assertEquals("Database (Documents)\t[mlDatabase]", run("tree", "TaskServer"));
  }

  @Test
  public void browsesTheModulesDatabase() throws Exception {
    // Paths go from server to Modules or Database and then through the directories.
    assertEquals("lib\t[mlDirectory]\nmain.xqy\t[mlDocument]", run("tree", "XCC-Documents/Modules"));
    assertEquals("util.xqy\t[mlDocument]", run("tree", "App-Services/Modules/lib"));
    assertEquals("one.xml\t[mlDocument]\ntwo.xml\t[mlDocument]", run("tree", "XCC-Documents/Database/books"));
    // Without directory properties the node explains why, naming the database's setting
    assertTrue(assertThrows(DatabaseException.class, () -> run("tree", "XCC-Code/Modules")).getMessage()
        .contains("'Code' has the directory creation property set to 'manual'"));
    // File-system modules: the setting cannot be read, so only the general advice is given
    assertFalse(assertThrows(DatabaseException.class, () -> run("tree", "Admin/Modules")).getMessage()
        .contains("It was detected"));
  }

  @Test
  public void connectsToAnotherServer() throws Exception {
    // connect prints the port it switched to, and for App-Services it also reprints the node.
    // XCC-Documents, which the settings already connect to, and TaskServer report Not available.
    assertTrue(run("do", "XCC-Code", "connect").startsWith("Connected to port " + server.getPort("XCC-Code")));
    assertTrue(run("do", "App-Services", "connect").equals("Connected to port " + server.getPort("App-Services")
        + "\nApp-Services (HTTP port:" + server.getPort("App-Services") + ")\t[mlAppServerHttp]"));
    assertEquals("Not available.", run("do", "XCC-Documents", "connect"));
    assertEquals("Not available.", run("do", "TaskServer", "connect"));
  }

  @Test
  public void startsADebugConnection() throws Exception {
    // After debug the tree shows a node of debug type, and connect on that server mentions the
    // debugger.
    assertEquals("Debugger connected to port " + server.getPort("XCC-Code"), run("do", "XCC-Code", "debug"));
    assertTrue(run("tree").contains("[mlAppServerXdbcDebug]"));
    assertTrue(run("do", "XCC-Code", "connect").contains(", where the debugger is connected"));
    assertEquals("Not available.", run("do", "App-Services", "debug"));
  }

  @Test
  public void cancelsOneRequest() throws Exception {
    // cancel takes a request id and a confirmation, then prints the requests still running.
    // Cancelling 5002 with 'yes' and keeping 5001 with 'no' both leave 5001, and an unknown id
    // prints the server error.
    assertEquals("5001 xdmp:sleep(600000)", run("do", "App-Services", "cancel", "5002", "yes"));
    assertEquals("5001 xdmp:sleep(600000)", run("do", "App-Services", "cancel", "5001", "no"));
    assertTrue(run("do", "App-Services", "cancel", "5999", "yes").startsWith("Error: XDMP-NOREQUEST"));
  }

  @Test
  public void cancelsAllRequestsButItsOwn() throws Exception {
    // XCC-Documents lists three request lines before cancel-all, and none afterwards.
    assertEquals(3, run("requests", "XCC-Documents").split("\n").length);
    assertEquals("No requests.", run("do", "XCC-Documents", "cancel-all", "yes"));
    // On XCC-Code, cancel-all given no answer still leaves 5201 listed.
    assertEquals("5201 xdmp:sleep(600000)", run("do", "XCC-Code", "cancel-all"));
  }

  @Test
  public void refreshesTheRequestsOnceLater() throws Exception {
    CountDownLatch ran = new CountDownLatch(1);
    String[] thread = new String[1];
    long start = System.currentTimeMillis(); // the timer's clock, so that no rounding runs it early
    // The scheduled task runs once, on a thread named 'Refresh requests', and no sooner than 500
    // ms after scheduling.
    RefreshRequestsScheduler.scheduleRefresh(() -> {
      thread[0] = Thread.currentThread().getName();
      ran.countDown();
    });
    assertTrue(ran.await(5, TimeUnit.SECONDS));
    assertTrue(System.currentTimeMillis() - start >= 500);
    assertEquals("Refresh requests", thread[0]);
    CountDownLatch cancelled = new CountDownLatch(1);
    WorkTask task = RefreshRequestsScheduler.scheduleRefresh(cancelled::countDown);
    // A task cancelled right away must not run within 800 ms, which is longer than the delay seen
    // above.
    task.cancel();
    assertFalse(cancelled.await(800, TimeUnit.MILLISECONDS));
  }

  @Test
  public void turnsXccValuesIntoVariables() throws Exception {
    java.io.File query = temp.newFile("q.xq");
    // Variables are passed as name=value, with {uri}local for a name in a namespace. Each result
    // prints as its kind and value, and the node is serialized with double quotes.
    Files.writeString(query.toPath(), "declare variable $name external; declare variable $Q{urn:x}n external;\n"
        + "(1, 'two', true(), xs:date('2026-12-12'), <a x='1'><b>{$name}</b></a>, $Q{urn:x}n)");
    assertEquals("number: 1\nstring: two\nboolean: true\ndate-time: 2026-12-12\nnode: <a x=\"1\"><b>hello</b></a>\n"
        + "string: ns", run("query", query.getPath(), "name=hello", "{urn:x}n=ns"));
  }

  @Test
  public void convertsEachKindOfValue() throws Exception {
    XdmValue element = ValueFactory.newElement("<a x='1'><b/></a>");
    XdmValueVariable node = new XdmValueVariable(element);
    // An element value turns into a DOM Element.
    assertEquals("a", ((Element) node.getValue()).getTagName());
    XdmValueVariable sequence = new XdmValueVariable(ValueFactory.newSequence(new XdmValue[] {
        ValueFactory.newXSInteger(7), element, ValueFactory.newValue(ValueType.XS_DURATION, "P1D")}));
    // A sequence turns into an array of one variable per item.
    XdmValueVariable[] items = (XdmValueVariable[]) sequence.getValue();
    // Type ids seen here are 3 for the sequence, 1 for the integer, 4 for the node and 8 for the
    // duration; the duration keeps its text P1D.
    assertEquals(3, sequence.getType().getTypeId());
    assertEquals(1, items[0].getType().getTypeId());
    assertEquals("7", items[0].getValue());
    assertEquals(4, items[1].getType().getTypeId());
    assertEquals(8, items[2].getType().getTypeId());
    assertEquals("P1D", items[2].getStringValue());
  }

  @Test
  public void reportsServerErrors() throws Exception {
    java.io.File query = temp.newFile("bad.xq");
    Files.writeString(query.toPath(), "1 +");
    // A syntax error in the query surfaces as the XCC RequestException carrying XPST0003.
    assertTrue(assertThrows(RequestException.class, () -> run("query", query.getPath())).getMessage()
        .contains("XPST0003"));
    // A wrong password makes even the first tree call fail with an authorization
    // DatabaseException.
    assertTrue(assertThrows(DatabaseException.class, () -> runWith(settings("wrong"), "tree")).getMessage()
        .startsWith("Authorization failed for user 'admin'"));
  }
}
