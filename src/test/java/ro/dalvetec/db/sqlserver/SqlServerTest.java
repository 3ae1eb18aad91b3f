/*
 * Exercises the SQL Server connector end to end through the command-line entry of
 * DatabaseExplorer, plus two checks that drive SQLServerSession and its tree nodes directly.
 * Before each test the setup writes a properties file that points at a JDBC URL inside the JUnit
 * temporary folder. It then opens an admin connection and seeds schemas, a notes table with two
 * xml rows, and XML schema collections in master and in a second database, Archive. Every run call
 * prepends the settings path to its arguments, captures what the explorer prints as UTF-8 and
 * returns it, so assertions compare exact printed lines. The admin connection stays open for the
 * whole test, is reused for changes made outside the explorer, and is closed after it.
 */
package ro.dalvetec.db.sqlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.dalvetec.db.CommandLineDialogs;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DatabaseExplorer;
import ro.dalvetec.db.actions.Action;
import ro.dalvetec.db.actions.AddChildAction;
import ro.dalvetec.db.actions.DeleteAction;
import ro.dalvetec.db.actions.OpenAction;
import ro.dalvetec.db.connection.ConnectionData;
import ro.dalvetec.db.model.DatabaseNode;

/**
 * The SQL Server jobs through the start, against the SQL Server stand-in (a new database for each test).
 */
public class SqlServerTest {

  /**
   * Tree paths are slash-separated node names starting at the database, so this is the repository
   * node under the dbo schema of master.
   */
  private static final String REPOSITORY = "master/dbo/XML Schemas Repository";

  /**
   * Other schemas in these tests are made by replacing the substrings urn:books or "book" in this
   * text, so both must stay in it.
   */
  private static final String BOOKS = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:books\">"
      + "<xs:element name=\"book\" type=\"xs:string\"/></xs:schema>";

  /**
   * The rule gives each test its own directory and removes it afterwards, so the settings file,
   * the XML files and the database URL are all per test.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The first argument of every explorer run.
   */
  private File settings;

  /**
   * Seeds the data and makes changes the explorer does not see, such as the drop in the
   * stale-collection test.
   */
  private Connection admin;

  @Before
  public void createDatabase() throws Exception {
    // The URL ends in master, so the connection starts in that database.
    String url = "jdbc:sqlserverstandin:" + folder.getRoot() + "/master";
    // The explorer reads the connector, the driver class, the URL and the user from this file; no
    // password is given.
    settings = write("sqlserver.properties", "connector=sqlserver\ndriver=ro.dalvetec.stubs.sqlserver.SqlServerStandIn\n"
        + "url=" + url + "\nuser=sa\n");
    // Loading the driver class lets it register with DriverManager before the connection below is
    // requested.
    Class.forName("ro.dalvetec.stubs.sqlserver.SqlServerStandIn");
    admin = DriverManager.getConnection(url);
    try (Statement s = admin.createStatement()) {
      s.execute("CREATE SCHEMA Sales; CREATE SCHEMA sysdata; CREATE TABLE dbo.notes (id INT PRIMARY KEY, body xml);"
          + " INSERT INTO dbo.notes VALUES (1, '<note><to>Ann</to></note>'), (2, '<note><to>Cid</to></note>');"
          + " CREATE XML SCHEMA COLLECTION dbo.books AS N'" + BOOKS + "';"
          + " CREATE XML SCHEMA COLLECTION dbo.people AS N'" + BOOKS.replace("urn:books", "http://example.com/a/b")
          + "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"memo\"/></xs:schema>';"
          + " CREATE DATABASE Archive; USE Archive; CREATE SCHEMA hr;"
          + " CREATE XML SCHEMA COLLECTION hr.old AS N'" + BOOKS.replace("urn:books", "urn:old") + "'; USE master");
    }
  }

  @After
  public void close() throws Exception {
    admin.close();
  }

  /**
   * Files.writeString stores the text as UTF-8 and overwrites a file of the same name.
   */
  private File write(String name, String text) throws Exception {
    File file = new File(folder.getRoot(), name);
    Files.writeString(file.toPath(), text);
    return file;
  }

  /**
   * The stream auto-flushes and its encoding matches the one used to decode the buffer, so
   * non-ASCII text such as café comes back unchanged.
   */
  private String run(String... args) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    List<String> all = new ArrayList<>(Arrays.asList(settings.getPath()));
    all.addAll(Arrays.asList(args));
    new DatabaseExplorer(new PrintStream(out, true, "UTF-8")).run(all.toArray(new String[0]));
    return out.toString("UTF-8");
  }

  @Test
  public void treeReachesDatabasesSchemasAndTables() throws Exception {
    // Nodes that have children print with a trailing slash; leaves such as tables and namespaces
    // print without one.
    assertEquals("Archive/\nmaster/\n", run("tree"));
    assertTrue(run("tree", "Archive").contains("dbo/\nhr/\n"));
    String schemas = run("tree", "master");
    // Uses contains rather than equality, so master may list other schemas as well; the output is
    // the failure message.
    assertTrue(schemas, schemas.contains("Sales/\n") && schemas.contains("dbo/\n") && schemas.contains("sys/\n"));
    assertEquals("XML Schemas Repository/\nnotes\n", run("tree", "master/dbo"));
  }

  @Test
  public void listsTheCollectionsOfEachSchema() throws Exception {
    assertEquals("books/\npeople/\n", run("tree", REPOSITORY));
    // Sales has a repository node but no collections, so the listing is empty.
    assertEquals("", run("tree", "master/Sales/XML Schemas Repository"));
    assertEquals("old/\n", run("tree", "Archive/hr/XML Schemas Repository"));
  }

  @Test
  public void listsTheNamespacesOfACollection() throws Exception {
    // Each namespace of the collection is a leaf; a schema without a target namespace shows as
    // NO_NAMESPACE.
    assertEquals("http://example.com/a/b\nNO_NAMESPACE\n", run("tree", REPOSITORY + "/people"));
    assertEquals("urn:books\n", run("tree", REPOSITORY + "/books"));
    assertEquals("urn:old\n", run("tree", "Archive/hr/XML Schemas Repository/old"));
  }

  @Test
  public void opensTheXsdOfANamespace() throws Exception {
    // The stored schema is on one line, so the newline and two-space indent before xs:element show
    // that open prints the XSD re-indented.
    String xsd = run("do", REPOSITORY + "/people/http://example.com/a/b", "open");
    assertTrue(xsd, xsd.contains("targetNamespace=\"http://example.com/a/b\"") && xsd.contains("\n  <xs:element"));
    xsd = run("do", REPOSITORY + "/people/NO_NAMESPACE", "open");
    // The open output ends with the action's Done line after the schema text.
    assertTrue(xsd, xsd.contains("name=\"memo\"") && !xsd.contains("targetNamespace") && xsd.endsWith("Done.\n"));
    xsd = run("do", "Archive/hr/XML Schemas Repository/old/urn:old", "open");
    assertTrue(xsd, xsd.contains("targetNamespace=\"urn:old\""));
  }

  @Test
  public void opensTheXsdOfANamespaceInADatabaseWhoseNameNeedsQuoting() throws Exception {
    try (Statement s = admin.createStatement()) {
      // The hyphen in shop-2 means the name needs quoting in SQL, while the explorer path uses the
      // bare name.
      s.execute("CREATE DATABASE \"shop-2\"; USE \"shop-2\"; CREATE SCHEMA web; CREATE XML SCHEMA COLLECTION web.wc AS N'"
          + BOOKS.replace("urn:books", "urn:web") + "'; USE master");
    }
    String xsd = run("do", "shop-2/web/XML Schemas Repository/wc/urn:web", "open");
    assertTrue(xsd, xsd.contains("targetNamespace=\"urn:web\"") && xsd.endsWith("Done.\n"));
  }

  @Test
  public void registersACollectionFromOneFileAndFromSeveral() throws Exception {
    // The register action takes the new collection name followed by one or more schema files.
    File one = write("one.xsd", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + BOOKS.replace("urn:books", "urn:one"));
    File two = write("two.xsd", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + BOOKS.replace("urn:books", "urn:two"));
    assertEquals("Done.\n", run("do", REPOSITORY, "register", "single", one.getPath()));
    assertEquals("Done.\n", run("do", "Archive/hr/XML Schemas Repository", "register", "both", one.getPath(),
        two.getPath()));
    assertEquals("urn:one\n", run("tree", REPOSITORY + "/single"));
    assertEquals("urn:one\nurn:two\n", run("tree", "Archive/hr/XML Schemas Repository/both"));
  }

  @Test
  public void addsASchemaFileToACollection() throws Exception {
    // more.xsd changes both the element name and the namespace, so adding it to books gives a
    // second namespace.
    File more = write("more.xsd", BOOKS.replace("\"book\"", "\"shelf\"").replace("urn:books", "urn:more"));
    assertEquals("Done.\n", run("do", REPOSITORY + "/books", "add", more.getPath()));
    assertEquals("urn:books\nurn:more\n", run("tree", REPOSITORY + "/books"));
    // shelf.xsd keeps urn:books, and it is added to people, not books; opening books/urn:books
    // afterwards shows only book, so the add changed only the collection it targeted.
    File shelf = write("shelf.xsd", BOOKS.replace("\"book\"", "\"shelf\""));
    assertEquals("Done.\n", run("do", REPOSITORY + "/people", "add", shelf.getPath()));
    String xsd = run("do", REPOSITORY + "/books/urn:books", "open");
    assertTrue(xsd, xsd.contains("name=\"book\"") && !xsd.contains("shelf"));
  }

  @Test
  public void dropsACollection() throws Exception {
    // The last argument answers the confirmation; no leaves the collection in place and prints Not
    // done.
    assertEquals("Not done.\n", run("do", REPOSITORY + "/books", "unregister", "no"));
    assertEquals("Done.\n", run("do", REPOSITORY + "/books", "unregister", "yes"));
    assertEquals("Done.\n", run("do", REPOSITORY + "/people", "unregister", "yes"));
    assertEquals("", run("tree", REPOSITORY));
    assertEquals("Done.\n", run("do", "Archive/hr/XML Schemas Repository/old", "unregister", "yes"));
    assertEquals("", run("tree", "Archive/hr/XML Schemas Repository"));
  }

  @Test
  public void runsAnXQueryAndGetsItsXml() throws Exception {
    // Each ? is bound from a name=value argument, and each result row prints on its own line; p=1
    // gives both rows and p=2 only Cid.
    File query = write("q.sql", "SELECT body.query('/note/to') FROM dbo.notes WHERE id >= ? ORDER BY id");
    assertEquals("<to>Ann</to>\n<to>Cid</to>\n", run("query", query.getPath(), "p=1"));
    assertEquals("<to>Cid</to>\n", run("query", query.getPath(), "p=2"));
  }

  @Test
  public void bindsTheQueryValuesInTheOrderGiven() throws Exception {
    File query = write("q.sql", "SELECT body.query('/note/to') FROM dbo.notes WHERE id >= ? AND id < ?");
    // Values bind by position, not by name: b=2 fills the first ? and a=3 the second, so id >= 2
    // AND id < 3 keeps only row 2.
    assertEquals("<to>Cid</to>\n", run("query", query.getPath(), "b=2", "a=3"));
  }

  @Test
  public void completesSqlColumnAndSqlVariable() throws Exception {
    // Each completion prints its signature, two spaces, then its namespace in braces.
    assertEquals("sql:column(\"columnName\")  {urn:schemas-microsoft-com:xml-sql}\n"
        + "sql:variable(\"variableName\") as xdt:anyAtomicType?  {urn:schemas-microsoft-com:xml-sql}\n",
        run("functions"));
  }

  @Test
  public void loadsAnXmlFileIntoACell() throws Exception {
    // The text is written first and then rewritten as ISO-8859-1 bytes, so the file matches its
    // own declaration and é is a single byte that must be decoded by that declaration to print as
    // café.
    File memo = write("memo.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<memo>caf\u00e9</memo>");
    Files.write(memo.toPath(), Files.readString(memo.toPath()).getBytes(StandardCharsets.ISO_8859_1));
    // The load arguments are the table, a row index from 0, the column and the file; row 1 is the
    // second row, which show prints as number 2.
    assertEquals("Loaded: \n<memo>caf\u00e9</memo>\n", run("load", "dbo.notes", "1", "body", memo.getPath()));
    // Without a file the load is cancelled and row 0 keeps its content.
    assertEquals("Cancelled.\n", run("load", "dbo.notes", "0", "body"));
    // show prints a header of # and the column names, then rows numbered from 1.
    assertEquals("#\tid\tbody\n1\t1\t<note><to>Ann</to></note>\n2\t2\t\n<memo>caf\u00e9</memo>\n",
        run("show", "dbo.notes"));
  }

  @Test
  public void givesACellAsPrettyPrintedBytes() throws Exception {
    // cell prints the value pretty-printed; removing carriage returns keeps the comparison
    // independent of the platform line separator.
    assertEquals("<note>\n  <to>Ann</to>\n</note>\n\n", run("cell", "dbo.notes", "0", "body").replace("\r", ""));
    assertEquals("<note>\n  <to>Cid</to>\n</note>\n\n", run("cell", "dbo.notes", "1", "body").replace("\r", ""));
  }

  // The rules the jobs rest on.

  @Test
  public void offersTheRepositoryUnderUserSchemasOnly() throws Exception {
    assertTrue(run("tree", "master/Sales").startsWith("XML Schemas Repository/"));
    // The sys schema lists its catalog views and no repository node.
    assertEquals("xml_schema_collections\nxml_schema_namespaces\n", run("tree", "master/sys"));
  }

  @Test
  public void refusedOrCancelledRegistrationsChangeNothing() throws Exception {
    // note.xml is well-formed XML but not a schema, so registering or adding it must be refused.
    File notSchema = write("note.xml", "<note/>");
    String out = run("do", REPOSITORY, "register", "bad", notSchema.getPath());
    assertTrue(out, out.startsWith("Error (Register...): Invalid XML schema") && out.endsWith("Not done.\n"));
    out = run("do", REPOSITORY, "register", "books", write("b.xsd", BOOKS).getPath());
    assertTrue(out, out.contains("There is already an object named 'books'") && out.endsWith("Not done.\n"));
    // With no file given the registration stops without an error message.
    assertEquals("Not done.\n", run("do", REPOSITORY, "register", "nofile"));
    out = run("do", REPOSITORY + "/books", "add", notSchema.getPath());
    assertTrue(out, out.startsWith("Error (Add...)") && out.endsWith("Not done.\n"));
    // After the refused and cancelled attempts the collections and their namespaces are as seeded.
    assertEquals("books/\npeople/\n", run("tree", REPOSITORY));
    assertEquals("urn:books\n", run("tree", REPOSITORY + "/books"));
  }

  @Test
  public void rejectsAQueryWhoseResultIsNotXml() throws Exception {
    // The result has two columns with an INTEGER first, so it is refused and the message gives the
    // column count and the first column's type.
    assertEquals("Error: Invalid XQuery result: java.sql.ResultSet columns:2 1:INTEGER\n",
        run("query", write("q.sql", "SELECT id, body FROM dbo.notes").getPath()));
    // The unclosed predicate in /note[ makes the XQuery fail, and the error is printed rather than
    // thrown.
    String out = run("query", write("bad.sql", "SELECT body.query('/note[') FROM dbo.notes").getPath());
    assertTrue(out, out.startsWith("Error: ") && out.contains("XQuery"));
  }

  @Test
  public void keepsALoadedFileForThePendingRowUntilItIsInserted() throws Exception {
    File memo = write("memo.xml", "<memo/>");
    // Row index 2 is past the two stored rows, so the file goes into the pending row. The next
    // runs start a fresh explorer, and show and cell find the table unchanged, with cell printing
    // (null) for that index.
    assertEquals("Loaded: <memo/>\n", run("load", "dbo.notes", "2", "body", memo.getPath()));
    assertEquals("#\tid\tbody\n1\t1\t<note><to>Ann</to></note>\n2\t2\t<note><to>Cid</to></note>\n",
        run("show", "dbo.notes"));
    assertEquals("(null)\n", run("cell", "dbo.notes", "2", "body"));
  }

  @Test
  public void reportsAnOpenAndADropOfACollectionDroppedMeanwhile() throws Exception {
    // Builds a session from the same settings file so the test can hold tree nodes while the
    // collection is dropped under them.
    Properties properties = new Properties();
    properties.load(new FileReader(settings));
    List<String> messages = new ArrayList<>();
    // The dialogs answer yes to the unregister confirmation, and messages::add collects each error
    // the session reports.
    SQLServerSession session = new SQLServerSession(new DBConnectionInfo(properties),
        new ConnectionData(new CommandLineDialogs(List.of("yes")), messages::add));
    // The nodes are read before the drop, so they still refer to the people collection afterwards.
    DatabaseNode people = child(child(child(child(session.getRoot(), "master"), "dbo"), "XML Schemas Repository"),
        "people");
    DatabaseNode namespace = child(people, "NO_NAMESPACE");
    try (Statement s = admin.createStatement()) {
      s.execute("DROP XML SCHEMA COLLECTION dbo.people");
    }
    Action open = namespace.getAction(OpenAction.class);
    Action unregister = people.getAction(DeleteAction.class);
    // Both actions fail, and each adds one message in call order: the open error first, then the
    // unregister error.
    assertEquals(false, open.perform());
    assertEquals(false, unregister.perform());
    session.close();
    assertEquals(2, messages.size());
    assertTrue(messages.toString(), messages.get(0).startsWith("Error (Open): Reference to an undefined XML schema"
        + " collection 'dbo.people'") && messages.get(1).startsWith("Error (Unregister): Reference to an undefined"));
  }

  @Test
  public void keepsTheCurrentDatabaseWhileChangingAnother() throws Exception {
    Properties properties = new Properties();
    properties.load(new FileReader(settings));
    File more = write("more.xsd", BOOKS.replace("urn:books", "urn:more"));
    // The dialog answers are used in call order: the file path for the add, then yes for the
    // unregister.
    SQLServerSession session = new SQLServerSession(new DBConnectionInfo(properties),
        new ConnectionData(new CommandLineDialogs(List.of(more.getPath(), "yes")), message -> { }));
    DatabaseNode old = child(child(child(child(session.getRoot(), "Archive"), "hr"), "XML Schemas Repository"), "old");
    Action add = old.getAction(AddChildAction.class);
    Action unregister = old.getAction(DeleteAction.class);
    // Both actions work on a collection in Archive, while each check afterwards finds the session
    // connection still in master.
    assertEquals(true, add.perform());
    assertEquals("master", currentDatabase(session));
    // The collection now holds urn:old and urn:more.
    assertEquals(2, old.getInternalList(true).size());
    assertEquals(true, unregister.perform());
    assertEquals("master", currentDatabase(session));
    session.close();
  }

  /**
   * db_name() gives the current database of the session's own JDBC connection; the statement and
   * result set are closed on return.
   */
  private static String currentDatabase(SQLServerSession session) throws Exception {
    try (Statement s = session.getJdbcConnection().createStatement();
        java.sql.ResultSet rs = s.executeQuery("select db_name()")) {
      rs.next();
      return rs.getString(1);
    }
  }

  /**
   * Matches a child by exact name among the node's children and throws an AssertionError naming
   * the child and the parent when none matches, so a wrong path fails with a clear message.
   */
  private static DatabaseNode child(DatabaseNode node, String name) throws Exception {
    for (Object child : node.getInternalList(false)) {
      if (((DatabaseNode) child).getName().equals(name)) {
        return (DatabaseNode) child;
      }
    }
    throw new AssertionError("No " + name + " under " + node.getName());
  }
}
