/*
 * Exercises the DB2 connector end to end: before each test a new database is built in a temporary
 * folder, and the test then either runs the command-line DatabaseExplorer with a settings file
 * plus arguments or reads the catalog tables directly over JDBC. The setup creates two user
 * schemas, an ORDERS table holding two XML rows whose id attributes are 1 and "two", and three
 * schema files, of which main.xsd includes types.xsd. Most tests register the purchase-order
 * schema through registerPo and then browse, open, validate, load or unregister it. A few tests
 * build a DB2Session directly to reach the xsr repository's register action and the query-prefix
 * and byte helpers.
 */
package ro.dalvetec.db.nxd.db2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.dalvetec.db.CommandLineDialogs;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DatabaseExplorer;
import ro.dalvetec.db.actions.DbRegisterAction;
import ro.dalvetec.db.components.ComponentProcessor;
import ro.dalvetec.db.nxd.DBFileName;

/**
 * The DB2 jobs through the start, against the DB2 stand-in (a fresh database for each test).
 */
public class DB2Test {

  /**
   * Tree path of the XML schema repository node under DB2INST1. The node name has spaces, so it
   * travels as one argument; deeper nodes add '/' and a schema name to it.
   */
  private static final String REPO = "DB2INST1/XML Schemas Repository";

  /**
   * JUnit creates a new folder for each test and deletes it afterwards, so every test starts with
   * its own database and files.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Properties file written in createDatabase. It is the first argument of every explorer run and
   * is also read by session.
   */
  private File settings;

  /**
   * JDBC URL of this test's database inside the temporary folder; query and the direct-connection
   * tests reopen it.
   */
  private String url;

  /**
   * Runs before each test: it writes the settings, makes the driver known, creates the schemas and
   * the ORDERS rows, and writes the three schema files.
   */
  @Before
  public void createDatabase() throws Exception {
    url = "jdbc:db2-standin:" + folder.getRoot() + "/db";
    // The settings name the db2 connector, the driver class, the URL and user u; no password entry
    // is written.
    settings = write("db2.properties", "connector=db2\ndriver=ro.dalvetec.stubs.db2.DB2StandIn\nurl=" + url + "\nuser=u\n");
    // Loads the driver class before the first connection, following the JDBC convention that a
    // driver registers itself with DriverManager when loaded.
    Class.forName("ro.dalvetec.stubs.db2.DB2StandIn");
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
      // SHOP is a second user schema, so browsing can show that each user schema gets its own
      // repository node.
      s.execute("CREATE SCHEMA DB2INST1");
      s.execute("CREATE SCHEMA SHOP");
      s.execute("CREATE TABLE DB2INST1.ORDERS(ID INT NOT NULL PRIMARY KEY, DOC XML)");
      // Row 1 has id 1 and one item, which satisfies the schema's xs:int id. Row 2 has id 'two',
      // which the validation tests expect to fail.
      s.execute("INSERT INTO DB2INST1.ORDERS VALUES(1, '<order xmlns=\"urn:po\" id=\"1\"><item>a</item></order>'),"
          + " (2, '<order xmlns=\"urn:po\" id=\"two\"/>')");
    }
    // Primary document for namespace urn:po. Because it includes types.xsd, registering it needs
    // types.xsd as a second document.
    write("main.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:po' xmlns:po='urn:po'"
        + " elementFormDefault='qualified'><xs:include schemaLocation='types.xsd'/>"
        + "<xs:element name='order' type='po:orderType'/></xs:schema>");
    // orderType requires one or more item elements and a required id attribute of type xs:int.
    write("types.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:po'"
        + " elementFormDefault='qualified'><xs:complexType name='orderType'><xs:sequence>"
        + "<xs:element name='item' type='xs:string' maxOccurs='unbounded'/></xs:sequence>"
        + "<xs:attribute name='id' type='xs:int' use='required'/></xs:complexType></xs:schema>");
    // Schema with no target namespace, used wherever any registrable schema will do.
    write("note.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='note'/></xs:schema>");
  }

  /**
   * Files.writeString writes UTF-8 and replaces any file of the same name, which the load tests
   * rely on when they rewrite good.xml.
   */
  private File write(String name, String content) throws Exception {
    File file = new File(folder.getRoot(), name);
    Files.writeString(file.toPath(), content);
    return file;
  }

  /**
   * Path of a name in the temporary folder, whether or not the file has been written yet.
   */
  private String path(String name) {
    return new File(folder.getRoot(), name).getPath();
  }

  /**
   * Puts the settings path before args and captures all printed output as UTF-8 text. Exceptions
   * from the explorer are not caught here, so they reach the test; the load tests depend on this
   * to catch SQLException.
   */
  private String run(String... args) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    List<String> all = new ArrayList<>(Arrays.asList(settings.getPath()));
    all.addAll(Arrays.asList(args));
    new DatabaseExplorer(new PrintStream(out, true, "UTF-8")).run(all.toArray(new String[0]));
    return out.toString("UTF-8");
  }

  /**
   * Argument order is schema name, primary document, comment, then further documents. Each
   * document is given as location=file, so the stored schema location is the short name, for
   * example main.xsd.
   */
  private String registerPo() throws Exception {
    return run("do", REPO, "register", "po", "main.xsd=" + path("main.xsd"), "Purchase orders",
        "types.xsd=" + path("types.xsd"));
  }

  /**
   * Returns each row as its columns joined by commas, with a newline after every row. A query with
   * no rows gives "", and a SQL NULL column prints as 'null' because StringBuilder appends a null
   * String that way.
   */
  private String query(String sql) throws SQLException {
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
        ResultSet rs = s.executeQuery(sql)) {
      StringBuilder rows = new StringBuilder();
      while (rs.next()) {
        // JDBC column indexes start at 1, and the comma goes before every column except the first.
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          rows.append(i > 1 ? "," : "").append(rs.getString(i));
        }
        rows.append('\n');
      }
      return rows.toString();
    }
  }

  /**
   * Containers are printed with a trailing '/'. DB2INST1 lists its repository before its ORDERS
   * table, SHOP lists only the repository, and none of the four system schemas checked in the loop
   * shows one.
   */
  @Test
  public void browsesCatalogToEachUserSchemasRepository() throws Exception {
    assertEquals(Arrays.asList("DB2INST1/", "NULLID/", "SHOP/", "SQLJ/", "SYSCAT/", "SYSIBM/", "SYSPROC/"),
        run("tree").lines().toList());
    assertEquals(Arrays.asList("XML Schemas Repository/", "ORDERS"), run("tree", "DB2INST1").lines().toList());
    assertEquals("XML Schemas Repository/\n", run("tree", "SHOP"));
    for (String system : new String[] {"SYSCAT", "SYSIBM", "NULLID", "SQLJ"}) {
      assertFalse(run("tree", system).contains("XML Schemas Repository"));
    }
  }

  /**
   * The catalog stores the name upper-cased as PO, with status C and the comment in REMARKS. The
   * hierarchy marks main.xsd as P and types.xsd as D, and the tree shows these roles as [Primary]
   * and [Dep].
   */
  @Test
  public void registersSchemaWithDependentDocumentAndComment() throws Exception {
    assertEquals("Done.\n", registerPo());
    assertEquals("DB2INST1,PO,urn:po,main.xsd,C,Purchase orders\n", query("SELECT OBJECTSCHEMA, OBJECTNAME,"
        + " TARGETNAMESPACE, SCHEMALOCATION, STATUS, REMARKS FROM SYSCAT.XSROBJECTS"));
    assertEquals("main.xsd,P\ntypes.xsd,D\n", query("SELECT c.SCHEMALOCATION, h.HTYPE FROM SYSCAT.XSROBJECTCOMPONENTS c"
        + " JOIN SYSCAT.XSROBJECTHIERARCHIES h ON c.COMPONENTID = h.COMPONENTID ORDER BY 1"));
  }

  /**
   * An empty comment is accepted. Each repository lists only the schemas of its own database
   * schema, as upper-cased folder names.
   */
  @Test
  public void listsRegisteredSchemasOfOneRepository() throws Exception {
    registerPo();
    run("do", REPO, "register", "note", path("note.xsd"), "");
    run("do", "SHOP/XML Schemas Repository", "register", "other", path("note.xsd"), "It's other");
    assertEquals("NOTE/\nPO/\n", run("tree", REPO));
    assertEquals("OTHER/\n", run("tree", "SHOP/XML Schemas Repository"));
  }

  @Test
  public void listsDocumentsOfSchema() throws Exception {
    registerPo();
    assertEquals("main.xsd [Primary]\ntypes.xsd [Dep]\n", run("tree", REPO + "/PO"));
  }

  /**
   * open prints the stored document text and then Done. The node path must contain the tree label
   * exactly, including the bracketed role.
   */
  @Test
  public void opensSchemaDocument() throws Exception {
    registerPo();
    String types = run("do", REPO + "/PO/types.xsd [Dep]", "open");
    assertTrue(types, types.contains("<xs:complexType name='orderType'>") && types.endsWith("Done.\n"));
    assertTrue(run("do", REPO + "/PO/main.xsd [Primary]", "open").contains("<xs:include schemaLocation='types.xsd'/>"));
  }

  /**
   * A location given as a URL is kept whole as the document name, so the node path carries the
   * URL's slashes after NOTE.
   */
  @Test
  public void opensSchemaDocumentNamedByUrl() throws Exception {
    run("do", REPO, "register", "note", "http://ex.com/note/note.xsd=" + path("note.xsd"), "");
    assertEquals("http://ex.com/note/note.xsd [Primary]\n", run("tree", REPO + "/NOTE"));
    assertTrue(run("do", REPO + "/NOTE/http://ex.com/note/note.xsd [Primary]", "open").contains("name='note'"));
  }

  /**
   * Answering 'no' to the confirmation keeps the schema. Answering 'yes' removes both the schema
   * and its component rows from the catalog.
   */
  @Test
  public void unregistersSchemaOnlyWhenConfirmed() throws Exception {
    registerPo();
    assertEquals("Not done.\n", run("do", REPO + "/PO", "unregister", "no"));
    assertEquals("Done.\n", run("do", REPO + "/PO", "unregister", "yes"));
    assertEquals("", run("tree", REPO));
    assertEquals("", query("SELECT * FROM SYSCAT.XSROBJECTCOMPONENTS"));
  }

  /**
   * The quoted name is stored as Mixed rather than upper-cased, and unregistering through its tree
   * node still finds it.
   */
  @Test
  public void unregistersSchemaWhoseNameHasLowerCaseLetters() throws Exception {
    run("do", REPO, "register", "\"Mixed\"", path("note.xsd"), "");
    assertEquals("Mixed/\n", run("tree", REPO));
    assertEquals("Done.\n", run("do", REPO + "/Mixed", "unregister", "yes"));
    assertEquals("", run("tree", REPO));
  }

  /**
   * db2-fn:xmlcolumn reads every value of a column given as SCHEMA.TABLE.COLUMN, and
   * db2-fn:sqlquery runs a select that returns XML. Only row 1 has an item, so the count is 1.
   */
  @Test
  public void runsXQueryOverXmlColumn() throws Exception {
    write("q.xq", "for $o in db2-fn:xmlcolumn('DB2INST1.ORDERS.DOC')/*:order return <id>{string($o/@id)}</id>");
    assertEquals("<id>1</id>\n<id>two</id>\n", run("query", path("q.xq")));
    write("path.xq", "count(db2-fn:sqlquery('SELECT DOC FROM DB2INST1.ORDERS')//*:item)");
    assertEquals("1\n", run("query", path("path.xq")));
  }

  /**
   * Row index 0 is the first row. The bytes output is the document re-indented, so the root start
   * tag ends its own line.
   */
  @Test
  public void rendersXmlCellAsIndentedBytes() throws Exception {
    String xml = run("bytes", "DB2INST1.ORDERS", "0", "DOC");
    assertTrue(xml, xml.startsWith("<order xmlns=\"urn:po\" id=\"1\">\n") && xml.contains("<item>a</item>"));
  }

  /**
   * show prints a # column of 1-based row numbers, then tab-separated values, with XML exactly as
   * stored.
   */
  @Test
  public void opensTableWithXmlCells() throws Exception {
    assertEquals("#\tID\tDOC\n1\t1\t<order xmlns=\"urn:po\" id=\"1\"><item>a</item></order>\n"
        + "2\t2\t<order xmlns=\"urn:po\" id=\"two\"/>\n", run("show", "DB2INST1.ORDERS"));
  }

  /**
   * The schema can be named PO or DB2INST1.PO. Row 0 passes, and row 1 fails because 'two' is not
   * an xs:int. With no schema argument the choice dialog is cancelled and nothing is validated.
   */
  @Test
  public void validatesXmlCellAgainstRegisteredSchema() throws Exception {
    registerPo();
    assertEquals("Valid.\n", run("validate", "DB2INST1.ORDERS", "0", "DOC", "PO"));
    String invalid = run("validate", "DB2INST1.ORDERS", "1", "DOC", "DB2INST1.PO");
    assertTrue(invalid, invalid.contains("'two' is not a valid value") && invalid.endsWith("Not valid.\n"));
    assertEquals("Cancelled.\n", run("validate", "DB2INST1.ORDERS", "0", "DOC"));
  }

  /**
   * Loading with a schema validates first. The stored XML comes back re-serialized, with double
   * quotes and without the declaration.
   */
  @Test
  public void setsXmlCellFromFileValidatedWhenSchemaChosen() throws Exception {
    registerPo();
    write("good.xml", "<?xml version='1.0' encoding='UTF-16'?><order xmlns='urn:po' id='7'><item>pen</item></order>");
    // Re-encodes the text written as UTF-8 into UTF-16, which Java writes with a byte-order mark,
    // so the UTF-16 encoding declaration is true.
    Files.write(new File(path("good.xml")).toPath(), Files.readString(new File(path("good.xml")).toPath())
        .getBytes(StandardCharsets.UTF_16));
    write("bad.xml", "<order xmlns='urn:po' id='x'/>");
    assertTrue(run("load", "DB2INST1.ORDERS", "0", "DOC", path("good.xml"), "PO").startsWith("Loaded"));
    assertEquals("<order xmlns=\"urn:po\" id=\"7\"><item>pen</item></order>\n", query("SELECT DOC FROM DB2INST1.ORDERS WHERE ID=1"));
    // The invalid load throws SQLException out of run, and row 2 keeps its old value 'two'.
    try {
      run("load", "DB2INST1.ORDERS", "1", "DOC", path("bad.xml"), "PO");
      fail("Not valid");
    } catch (SQLException e) {
      assertTrue(e.getMessage().contains("'x' is not a valid value"));
    }
    assertTrue(query("SELECT DOC FROM DB2INST1.ORDERS WHERE ID=2").contains("two"));
    // With no schema argument the same invalid file loads unchecked.
    assertTrue(run("load", "DB2INST1.ORDERS", "1", "DOC", path("bad.xml")).startsWith("Loaded"));
    assertTrue(query("SELECT DOC FROM DB2INST1.ORDERS WHERE ID=2").contains("id=\"x\""));
  }

  @Test
  public void listsBuiltInFunctions() throws Exception {
    // Each built-in function prints as one signature line.
    assertEquals("db2-fn:xmlcolumn($column as xs:string) as item()*\ndb2-fn:sqlquery($query as xs:string) as item()*\n",
        run("functions"));
  }

  @Test
  public void showsResultGridWithXmlValues() throws Exception {
    // The sql result grid has a tab-separated header and no row-number column, unlike show.
    write("grid.sql", "SELECT ID, DOC FROM DB2INST1.ORDERS ORDER BY ID DESC");
    assertEquals("ID\tDOC\n2\t<order xmlns=\"urn:po\" id=\"two\"/>\n1\t<order xmlns=\"urn:po\" id=\"1\"><item>a</item></order>\n",
        run("sql", path("grid.sql")));
  }

  // The rules the jobs rest on.

  @Test
  public void failedRegistrationIsDroppedAndDeclinedReplacementKeepsSchema() throws Exception {
    // The type 'nope' is not defined anywhere, so registration fails and must leave no row in
    // XSROBJECTS.
    write("broken.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='a' type='nope'/></xs:schema>");
    String failed = run("do", REPO, "register", "broken", path("broken.xsd"), "");
    assertTrue(failed, failed.contains("Register failed") && failed.endsWith("Not done.\n"));
    assertEquals("", query("SELECT * FROM SYSCAT.XSROBJECTS"));
    registerPo();
    // Registering a name that already exists asks for confirmation. Both 'no' and a missing answer
    // keep the old schema and its comment.
    assertEquals("Not done.\n", run("do", REPO, "register", "PO", path("note.xsd"), "", "no"));
    assertEquals("Not done.\n", run("do", REPO, "register", "PO", path("note.xsd"), ""));
    assertEquals("Purchase orders\n", query("SELECT REMARKS FROM SYSCAT.XSROBJECTS"));
    // 'yes' replaces PO with note.xsd and the new comment.
    assertEquals("Done.\n", run("do", REPO, "register", "PO", path("note.xsd"), "Replaced", "yes"));
    assertEquals("Replaced,note.xsd\n", query("SELECT REMARKS, SCHEMALOCATION FROM SYSCAT.XSROBJECTS"));
  }

  @Test
  public void replacementRegistersNothingWhenTheDropFails() throws Exception {
    // Stores the quoted name Mixed, which the unquoted Mixed below does not match.
    run("do", REPO, "register", "\"Mixed\"", path("note.xsd"), "");
    // Replacing with the unquoted name is confirmed, but the drop fails with SQL0204N and the new
    // registration is skipped, so the catalog still holds only Mixed.
    String failed = run("do", REPO, "register", "Mixed", path("note.xsd"), "", "yes");
    assertTrue(failed, failed.contains("SQL0204N") && failed.endsWith("Not done.\n"));
    assertEquals("Mixed\n", query("SELECT OBJECTNAME FROM SYSCAT.XSROBJECTS"));
  }

  @Test
  public void xsrRepositoryRegistersNothingWhenTheDropFails() throws Exception {
    run("do", REPO, "register", "\"Mixed\"", path("note.xsd"), "");
    // Same failing replacement as above, but through the xsr repository node, whose action reports
    // false.
    assertFalse(registerInXsrRepository("Mixed", path("note.xsd"), "", "yes"));
    assertEquals("Mixed\n", query("SELECT OBJECTNAME FROM SYSCAT.XSROBJECTS"));
  }

  @Test
  public void xsrRepositoryKeepsSchemaWhenTheReplacementIsNotConfirmed() throws Exception {
    registerPo();
    // No answer is given for the confirmation, so the action returns false and the stored schema
    // keeps main.xsd.
    assertFalse(registerInXsrRepository("PO", path("note.xsd"), ""));
    assertEquals("main.xsd\n", query("SELECT SCHEMALOCATION FROM SYSCAT.XSROBJECTS"));
  }

  /**
   * Registers through the repository node of <code>ro.dalvetec.db.xsr.db2</code>, which the start does not build.
   */
  private boolean registerInXsrRepository(String... answers) throws Exception {
    // The dialogs answer in order: name, file, comment, and then any confirmation.
    DB2Session session = session(answers);
    try {
      // Opens the session's JDBC connection before the node is built; the finally block closes the
      // session even if execute throws.
      session.getJdbcConnection();
      return new ro.dalvetec.db.xsr.db2.XmlSchemasRepository(session, "DB2INST1").getAction(DbRegisterAction.class)
          .execute();
    } finally {
      session.close();
    }
  }

  /**
   * Builds a session from the same settings file, with dialogs that answer from the given list and
   * a message sink that ignores everything.
   */
  private DB2Session session(String... answers) throws Exception {
    java.util.Properties properties = new java.util.Properties();
    properties.load(new java.io.FileReader(settings));
    return new DB2Session(new DBConnectionInfo(properties),
        new ComponentProcessor(new CommandLineDialogs(List.of(answers)), message -> { }));
  }

  /**
   * Row index 2 is one past the two stored rows. The load reports success but the table count
   * stays 2, so the new row exists only in memory. bad.xml lacks the required item, and validating
   * that pending row fails with SQL16196N.
   */
  @Test
  public void pendingRowIsValidatedByValueAndKeptInMemory() throws Exception {
    registerPo();
    write("good.xml", "<order xmlns='urn:po' id='3'><item>cup</item></order>");
    write("bad.xml", "<order xmlns='urn:po' id='3'/>");
    assertTrue(run("load", "DB2INST1.ORDERS", "2", "DOC", path("good.xml"), "PO").startsWith("Loaded: <order"));
    assertEquals("2\n", query("SELECT COUNT(*) FROM DB2INST1.ORDERS"));
    try {
      run("load", "DB2INST1.ORDERS", "2", "DOC", path("bad.xml"), "PO");
      fail("Not valid");
    } catch (SQLException e) {
      assertTrue(e.getMessage().contains("SQL16196N"));
    }
  }

  /**
   * toXQuery trims the text and adds 'XQUERY ' only when the text does not already start with the
   * XQUERY keyword followed by whitespace. A lower-case 'xquery version' prolog therefore still
   * gets the prefix.
   */
  @Test
  public void queryTextGetsTheXQueryPrefixOnce() {
    // These helpers run with null connection info and a null processor.
    DB2Session session = new DB2Session(null, null);
    assertEquals("XQUERY /a/b", session.toXQuery("  /a/b "));
    assertEquals("XQUERY /a", session.toXQuery("XQUERY /a"));
    assertEquals("XQUERY\n/a", session.toXQuery("XQUERY\n/a"));
    assertEquals("XQUERY xquery version \"1.0\"; /a", session.toXQuery("xquery version \"1.0\"; /a"));
    assertEquals("XQUERY count(/a)", session.toXQuery("count(/a)"));
  }

  /**
   * XML data values become UTF-16 bytes even when not well-formed, and plain strings become UTF-8.
   * The object the driver returns for an XML column also comes back as UTF-16.
   */
  @Test
  public void bytesOfXmlAreUtf16AndKeptAsTheyAreWhenNotWellFormed() throws Exception {
    DB2Session session = new DB2Session(null, null);
    assertArrayEquals("<a><b".getBytes(StandardCharsets.UTF_16), session.getBytes(new DB2XmlData("<a><b")));
    assertArrayEquals("text".getBytes(StandardCharsets.UTF_8), session.getBytes("text"));
    try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
        ResultSet rs = s.executeQuery("SELECT DOC FROM DB2INST1.ORDERS WHERE ID=2")) {
      rs.next();
      assertEquals("<order xmlns=\"urn:po\" id=\"two\"/>", new String(session.getBytes(rs.getObject(1)), StandardCharsets.UTF_16).trim());
    }
  }

  /**
   * A document path for a schema that was never registered yields an empty stream rather than an
   * error.
   */
  @Test
  public void missingSchemaDocumentReadsAsEmpty() throws Exception {
    DB2Session session = session();
    try {
      session.getJdbcConnection();
      assertEquals(0, session.getInputStream(new DBFileName("/SCHEMA/DB2INST1/PO/main.xsd")).readAllBytes().length);
    } finally {
      session.close();
    }
  }
}
