/*
 * Exercises the eXist connector end to end against one eXist server that is started for the whole
 * class and stopped after it. Each test runs the command-line explorer with a properties file that
 * points the XML:DB URL at the server's port, and checks the trimmed output. The database is
 * shared by all tests, so each test works under its own collection below /db, such as db/save or
 * db/lock, and never sees another test's resources. A few tests build an ExistSession from the
 * same properties to lock a resource, rename a collection node or parse error positions.
 */
package ro.dalvetec.db.nxd.exist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.exist.xmldb.UserManagementService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;

import ro.dalvetec.db.CommandLineDialogs;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DatabaseExplorer;
import ro.dalvetec.db.factory.ConnectionFactory;
import ro.dalvetec.db.nxd.NXDLocator;
import ro.dalvetec.db.nxd.ResourceLockedException;
import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.stubs.ExistServer;

/**
 * The eXist jobs, run through the start against an eXist server started on 127.0.0.1.
 */
public class ExistTest {

  /**
   * A single folder for the whole class holds the server's data directory, the settings file and
   * every file the tests write.
   */
  @ClassRule
  public static TemporaryFolder temp = new TemporaryFolder();

  private static Server server;

  private static String settings;

  /**
   * The server is asked for port 0, and the URL then reads the actual port from the first
   * connector, because port 0 lets the system choose one.
   */
  @BeforeClass
  public static void startServer() throws Exception {
    server = ExistServer.start(0, temp.newFolder("data").toPath());
    Properties p = new Properties();
    p.setProperty("connector", "exist");
    p.setProperty("url", "xmldb:exist://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
        + "/exist/xmlrpc");
    p.setProperty("user", "admin");
    // Tree paths such as db/... and collection paths such as /db/... are resolved from this
    // starting collection.
    p.setProperty("initialDatabase", "/db");
    settings = temp.newFile("exist.properties").getPath();
    try (FileWriter w = new FileWriter(settings)) {
      p.store(w, null);
    }
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.stop();
  }

  /** Runs the start with the test server's settings; returns what it printed. */
  private static String run(String... args) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new DatabaseExplorer(new PrintStream(out, true, StandardCharsets.UTF_8))
        .run(Stream.concat(Stream.of(settings), Stream.of(args)).toArray(String[]::new));
    // Trimming drops the final newline, so one-line results compare without it and an empty
    // listing is "".
    return out.toString(StandardCharsets.UTF_8).trim();
  }

  /**
   * A set, so the comparison ignores the order of the listing.
   */
  private static Set<String> tree(String path) throws Exception {
    return Set.of(run("tree", path).split("\n"));
  }

  /**
   * Creates parent folders for nested names such as folder/sub/d.bin. Writing an existing name
   * overwrites it, which several tests do with x.xml.
   */
  private static String file(String name, String content) throws IOException {
    File f = new File(temp.getRoot(), name);
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), content);
    return f.getPath();
  }

  /**
   * Session on the same settings whose dialogs answer in the given order and whose messages are
   * dropped.
   */
  private static ExistSession session(String... answers) throws Exception {
    return new ExistSession(new DBConnectionInfo(load()), new ConnectionFactory(
        new CommandLineDialogs(List.of(answers)), m -> { }));
  }

  private static Properties load() throws IOException {
    Properties p = new Properties();
    try (java.io.FileReader r = new java.io.FileReader(settings)) {
      p.load(r);
    }
    return p;
  }

  /**
   * Saving into db/browse/sub creates the missing collections. The root lists only db/, and
   * collections are listed before resources.
   */
  @Test
  public void browseTheTree() throws Exception {
    run("do", "db/browse/x.xml", "save", file("x.xml", "<x/>"));
    run("do", "db/browse/sub/y.xml", "save", file("x.xml", "<x/>"));
    assertTrue(run("tree").equals("db/"));
    assertTrue(run("tree", "db").contains("browse/"));
    assertEquals("sub/\nx.xml", run("tree", "db/browse"));
  }

  @Test
  public void listCollectionPaths() throws Exception {
    run("do", "db/paths/b/x.xml", "save", file("x.xml", "<x/>"));
    run("do", "db/paths/A/x.xml", "save", file("x.xml", "<x/>"));
    // collections prints absolute paths, with each parent before its children.
    assertTrue(run("collections").contains("/db/paths\n/db/paths/A\n/db/paths/b\n"));
  }

  /**
   * Save creates collections a and b along the way, and accented text survives the round trip.
   * save without a file prints Cancelled.
   */
  @Test
  public void saveCreatesCollectionsAndOpenReadsBack() throws Exception {
    assertEquals("Saved.", run("do", "db/save/a/b/x.xml", "save", file("x.xml", "<x>d\u00e9j\u00e0</x>")));
    assertEquals("Saved.", run("do", "db/save/a/t.txt", "save", file("t.txt", "text")));
    assertEquals("<x>d\u00e9j\u00e0</x>", run("do", "db/save/a/b/x.xml", "open"));
    assertEquals("text", run("do", "db/save/a/t.txt", "open"));
    assertEquals("Cancelled.", run("do", "db/save/a/t.txt", "save"));
  }

  @Test
  public void openChecksTheLockAndUnlockRemovesIt() throws Exception {
    run("do", "db/lock/x.xml", "save", file("x.xml", "<x/>"));
    ExistSession session = session();
    Resource resource = (Resource) session.getResource(new NXDLocator("db/lock/x.xml"));
    UserManagementService ums = (UserManagementService) resource.getParentCollection()
        .getService("UserManagementService", "1.0");
    // Takes the lock directly through the XML:DB UserManagementService rather than through the
    // explorer.
    ums.lockResource(resource, ums.getAccount("admin"));
    // open asks whether to go on despite the lock: 'no' throws ResourceLockedException and 'yes'
    // returns the content. unlock prints false, yet no user lock remains afterwards.
    assertThrows(ResourceLockedException.class, () -> run("do", "db/lock/x.xml", "open", "no"));
    assertEquals("<x/>", run("do", "db/lock/x.xml", "open", "yes"));
    assertEquals("false", run("do", "db/lock/x.xml", "unlock"));
    assertNull(ums.hasUserLock(resource));
  }

  @Test
  public void deleteResource() throws Exception {
    run("do", "db/delete/x.xml", "save", file("x.xml", "<x/>"));
    assertEquals("Deleted.", run("do", "db/delete/x.xml", "delete"));
    assertEquals("", run("tree", "db/delete"));
  }

  @Test
  public void renameResourceRefusesTakenNames() throws Exception {
    run("do", "db/rename/x.xml", "save", file("x.xml", "<x/>"));
    run("do", "db/rename/y.xml", "save", file("x.xml", "<y/>"));
    // Renaming onto a taken name reports it in the output instead of throwing, while a free name
    // prints true.
    assertTrue(run("do", "db/rename/x.xml", "rename", "y.xml").contains("already exists"));
    assertEquals("true", run("do", "db/rename/x.xml", "rename", "z.xml"));
    assertEquals(Set.of("y.xml", "z.xml"), tree("db/rename"));
  }

  /**
   * copy prints the target collection and leaves x.xml in place. After the copy is renamed to
   * c.xml, move leaves only to/ behind. With no target the action is cancelled.
   */
  @Test
  public void copyKeepsAndMoveRemovesTheSource() throws Exception {
    run("do", "db/transfer/to/t.xml", "save", file("x.xml", "<t/>"));
    run("do", "db/transfer/x.xml", "save", file("x.xml", "<x/>"));
    assertEquals("/db/transfer/to", run("do", "db/transfer/x.xml", "copy", "/db/transfer/to"));
    assertEquals("to/\nx.xml", run("tree", "db/transfer"));
    run("do", "db/transfer/to/x.xml", "rename", "c.xml");
    assertEquals("/db/transfer/to", run("do", "db/transfer/x.xml", "move", "/db/transfer/to"));
    assertEquals("to/", run("tree", "db/transfer"));
    assertEquals(Set.of("c.xml", "t.xml", "x.xml"), tree("db/transfer/to"));
    assertEquals("Cancelled.", run("do", "db/transfer/to/t.xml", "copy"));
  }

  @Test
  public void backupCopiesNextToTheResource() throws Exception {
    run("do", "db/backup/x.xml", "save", file("x.xml", "<x/>"));
    // backup with suffix bak writes x.xml.bak next to the original and prints its path.
    assertEquals("db/backup/x.xml.bak", run("do", "db/backup/x.xml", "backup", "bak"));
    assertEquals("<x/>", run("do", "db/backup/x.xml.bak", "open"));
  }

  @Test
  public void properties() throws Exception {
    run("do", "db/props/x.xml", "save", file("x.xml", "<x/>"));
    String resource = run("do", "db/props/x.xml", "properties");
    // Resource properties list mime type, creation time, owner and group. Collection properties
    // show the absolute name and no mime type.
    assertTrue(resource, resource.matches("(?s)Name: db/props/x.xml\nMime type: application/xml\nCreated: \\d{4}-.*"
        + "Owner: admin\nGroup: dba"));
    assertTrue(run("do", "db/props", "properties").matches("(?s)Name: /db/props\nCreated: .*Owner: admin\nGroup: dba"));
  }

  @Test
  public void createRenameAndDeleteCollections() throws Exception {
    run("do", "db/colls/x.xml", "save", file("x.xml", "<x/>"));
    // Collection names may contain spaces. Creating a taken name reports it, and the root db
    // cannot be deleted.
    assertEquals("true", run("do", "db/colls", "new-collection", "a b"));
    assertTrue(run("do", "db/colls", "new-collection", "a b").contains("already exists"));
    assertEquals("true", run("do", "db/colls/a b", "rename", "c d"));
    assertEquals("c d/\nx.xml", run("tree", "db/colls"));
    assertEquals("Deleted.", run("do", "db/colls/c d", "delete"));
    assertEquals("x.xml", run("tree", "db/colls"));
    assertEquals("Not available.", run("do", "db", "delete"));
  }

  @Test
  public void renamedCollectionNodeWrapsTheMovedCollection() throws Exception {
    run("do", "db/crename/a/x.xml", "save", file("x.xml", "<x/>"));
    // The dialog answer c#d is the new name used by renameCollection.
    ExistSession session = session("c#d");
    // Opens collection a directly by its full XML:DB URL, as admin with no password.
    ExistCollection a = new ExistCollection(session.getCollection(load().getProperty("url") + "/db/crename/a",
        "admin", null), session);
    assertTrue(a.renameCollection());
    assertEquals("c#d", a.getName());
    // The node still lists x.xml after the rename, so it now wraps the moved collection.
    assertEquals(1, a.getInternalList(false).size());
  }

  @Test
  public void copyAndMoveCollections() throws Exception {
    run("do", "db/ccopy/a/x.xml", "save", file("x.xml", "<x/>"));
    run("do", "db/ccopy/to/t.xml", "save", file("x.xml", "<x/>"));
    // Copying a collection copies its resources as well, here x.xml into to/a.
    assertEquals("/db/ccopy/to", run("do", "db/ccopy/a", "copy", "/db/ccopy/to"));
    assertEquals("a/\nto/", run("tree", "db/ccopy"));
    assertEquals("x.xml", run("tree", "db/ccopy/to/a"));
    run("do", "db/ccopy/to/a", "rename", "b");
    assertEquals("/db/ccopy/to", run("do", "db/ccopy/a", "move", "/db/ccopy/to"));
    assertEquals("to/", run("tree", "db/ccopy"));
    assertEquals(Set.of("a/", "b/", "t.xml"), tree("db/ccopy/to"));
  }

  @Test
  public void uploadFilesAndFolders() throws Exception {
    run("do", "db/upload/x.xml", "save", file("x.xml", "<x/>"));
    file("folder/f.xml", "<f/>");
    file("folder/sub/d.bin", "bin");
    // The count covers every file: u.xml, folder/f.xml and folder/sub/d.bin.
    assertEquals("3 files uploaded.", run("do", "db/upload", "upload", file("u.xml", "<u/>"),
        new File(temp.getRoot(), "folder").getPath()));
    assertEquals(Set.of("folder/", "u.xml", "x.xml"), tree("db/upload"));
    assertEquals("bin", run("do", "db/upload/folder/sub/d.bin", "open"));
    // The answer 'no' declines replacing the existing x.xml, so nothing is uploaded.
    assertEquals("0 files uploaded.", run("do", "db/upload", "upload", file("x.xml", "<y/>"), "no"));
    // new-file prints a path whose first ten characters are cut off and replaced by db/upload/ to
    // form the tree path that is opened.
    assertEquals("<n/>", run("do", "db/upload/" + run("do", "db/upload", "new-file", "n.xml", "<n/>")
        .substring("db/upload/".length()), "open"));
  }

  @Test
  public void queryWithParametersAndInputDocument() throws Exception {
    String query = file("q.xq", "declare variable $n external;\n(42, xs:integer($n) + 1, <r a=\"1\"><c/></r>, count(//b))");
    // name=value binds an external variable and @file supplies the context document. Each result
    // item prints on its own line, and count(//b) counts the two b elements of in.xml.
    assertEquals("42\n3\n<r a=\"1\"><c/></r>\n2",
        run("query", query, "n=2", "@" + file("in.xml", "<d><b/><b/></d>")));
    assertTrue(run("query", file("e.xq", "let $a := 0\nreturn\n  1 idiv $a"))
        .startsWith("Error at line 3, column 5: err:FOAR0001"));
  }

  @Test
  public void wrappedQueryResult() throws Exception {
    // With this property set, the result comes wrapped in one exist:result element with hitCount.
    // It is cleared in finally so other tests get plain results.
    System.setProperty("xquery.wrap.result", "true");
    try {
      assertTrue(run("query", file("w.xq", "(1, <a/>)")).matches("<exist:result .*hitCount=\"2\">1<a/></exist:result>"));
    } finally {
      System.clearProperty("xquery.wrap.result");
    }
  }

  @Test
  public void validateQuery() throws Exception {
    assertEquals("Valid.", run("validate", file("v.xq", "1 + 1")));
    // A syntax error reports its position, here column 4 just after the '+'.
    assertTrue(run("validate", file("v.xq", "1 +")).matches("Error at line 1, column 4: .*XPST0003.*"));
  }

  @Test
  public void serverVersion() throws Exception {
    assertEquals("eXist 1.5 or newer: true", run("version"));
  }

  @Test
  public void builtInFunctions() throws Exception {
    String functions = run("functions");
    // Signatures print one per line, so each check includes the newlines on both sides.
    assertTrue(functions.contains("\nfn:abs($number as xs:numeric?) as xs:numeric?\n"));
    assertTrue(functions.contains("\nfn:concat($atomizable-values as xs:anyAtomicType?, ...) as xs:string\n"));
    assertTrue(functions.contains("\nfn:for-each($sequence as item()*, $function as function(*)) as item()*\n"));
  }

  @Test
  public void debuggerUris() throws Exception {
    assertEquals("dbgp://database/db/a/q.xq", run("dbgp", "db/a/q.xq"));
    assertEquals("dbgp://classloader/jar:file:/x.jar!/q.xq", run("dbgp", "jar:file:/x.jar!/q.xq"));
    assertEquals("file:/q.xq", run("dbgp", "file:/q.xq"));
  }

  @Test
  public void errorPositionsAreReadFromTheMessages() throws Exception {
    ExistSession session = session();
    // buildErrorInfo reads line and column from both message forms, '[at line: L, column: C]' and
    // 'in line L, column C', and keeps the given system id.
    DocumentPositionedInfo at = session.buildErrorInfo(
        new XMLDBException(1, new Exception("err:X bad [at line: 3, column: 7]")), "q.xq");
    DocumentPositionedInfo in = session.buildErrorInfo(
        new XMLDBException(1, new Exception("Parse error in line 4, column 12: bad")), "q.xq");
    assertEquals(List.of(3, 7, 4, 12, "q.xq"), List.of(at.getLine(), at.getColumn(), in.getLine(), in.getColumn(),
        in.getSystemID()));
  }
}
