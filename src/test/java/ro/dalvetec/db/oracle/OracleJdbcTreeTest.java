/*
 * Exercises the Oracle browsing tree in two ways: through DatabaseExplorer commands run against a
 * generated settings file, and by calling OracleSession objects and tree nodes directly. Class
 * setup empties the database directory, writes a settings file naming the driver class and URL,
 * and creates over plain JDBC the tables, views and sequences the tests share. sql and query use
 * that same URL both for setup and for reading back what the commands wrote. All tests share one
 * database, so changes persist between them and tests that register schemas remove them before
 * returning. find picks nodes by display name and info rebuilds connection info from the settings
 * file.
 */
package ro.dalvetec.db.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import org.junit.BeforeClass;
import org.junit.Test;

import ro.dalvetec.contentcompletion.xml.FunctionDefinition;
import ro.dalvetec.db.CommandLineDialogs;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DBTableModel;
import ro.dalvetec.db.DatabaseExplorer;
import ro.dalvetec.db.nodeactions.ViewAction;
import ro.dalvetec.db.nodeactions.UnregisterXmlSchemaAction;
import ro.dalvetec.db.nodeactions.RegisterXmlSchemaAction;
import ro.dalvetec.db.model.DatabaseNode;
import ro.dalvetec.db.model.TableModel;
import ro.dalvetec.db.nxd.oracle.OracleSession;
import ro.dalvetec.db.tree.QueryNode;
import ro.dalvetec.db.tree.TableNode;

/**
 * The jobs of the Oracle JDBC tree (<code>ro.dalvetec.db.oracle</code>, <code>ro.dalvetec.db.nxd.oracle</code>) through
 * the start, and of <code>ro.dalvetec.db.nxd.oracle.OracleSession</code> directly, on the Oracle stand-in: the XMLType
 * grid (<code>OracleXmlTable</code>), the views and sequences folders (<code>OracleRootNode</code>), the schema
 * repositories <code>OracleXmlSchemasNode</code> and <code>XmlSchemasRepositoryNode</code>, and that session's XQuery.
 */
public class OracleJdbcTreeTest {

  /**
   * An absolute path under target becomes part of the URL, so the database lives in files that
   * createTables clears before the class runs.
   */
  private static final String URL = "jdbc:oracle-standin:" + new File("target/oracle-jdbc-tree-test/db").getAbsolutePath();

  /**
   * Written once by createTables and read by run and info, so every test depends on that setup
   * having run.
   */
  private static File settings;

  /**
   * Dialogs that give the answers listed, one after the other.
   */
  static class Answers extends CommandLineDialogs {
    Answers(String... answers) {
      super(Arrays.asList(answers));
    }
  }

  @BeforeClass
  public static void createTables() throws Exception {
    // listFiles gives null when the directory does not exist yet, as on a first run, so an empty
    // array is used instead; only top-level files are deleted.
    for (File f : new File("target/oracle-jdbc-tree-test").listFiles() == null ? new File[0]
        : new File("target/oracle-jdbc-tree-test").listFiles()) {
      f.delete();
    }
    // Backslashes become forward slashes because Properties.load treats a backslash as an escape,
    // which would mangle a Windows path in the url line.
    settings = file("settings", ".properties", "connector=oracle\ndriver=ro.dalvetec.stubs.oracle.OracleStandIn\nurl="
        + URL.replace("\\", "/") + "\nuser=scott\npassword=tiger\n");
    // DOCS has a key and an XML column, PLAIN has neither, and each folder gets two items, giving
    // the tests both an XML-holding and a plain table.
    sql("CREATE TABLE DOCS (ID INT PRIMARY KEY, TITLE VARCHAR(20), DOC XMLTYPE)",
        "INSERT INTO DOCS VALUES (1, 'one', XMLType('<a>1</a>'))", "INSERT INTO DOCS VALUES (2, 'two', XMLType('<b/>'))",
        "CREATE TABLE PLAIN (NAME VARCHAR(20))", "INSERT INTO PLAIN VALUES ('p')",
        "CREATE VIEW DOC_TITLES AS SELECT ID, TITLE FROM DOCS", "CREATE VIEW PLAIN_NAMES AS SELECT NAME FROM PLAIN",
        "CREATE SEQUENCE DOC_SEQ", "CREATE SEQUENCE ORDER_SEQ");
  }

  private static void sql(String... statements) throws Exception {
    // Loading the driver class lets it register with DriverManager before getConnection looks for
    // a driver that accepts the URL.
    Class.forName("ro.dalvetec.stubs.oracle.OracleStandIn");
    // Each call opens and closes its own connection, so these statements are committed under
    // JDBC's default auto-commit apart from any explorer session.
    try (Connection c = DriverManager.getConnection(URL, "scott", "tiger"); Statement s = c.createStatement()) {
      for (String statement : statements) {
        s.execute(statement);
      }
    }
  }

  /**
   * Joins the first column of every row, each followed by a semicolon; a SQL NULL becomes the text
   * null through StringBuilder.append, so rows <a/> and NULL give "<a/>;null;". It relies on sql
   * having loaded the driver during setup.
   */
  private static String query(String sql) throws Exception {
    try (Connection c = DriverManager.getConnection(URL, "scott", "tiger"); Statement s = c.createStatement();
        ResultSet rs = s.executeQuery(sql)) {
      StringBuilder rows = new StringBuilder();
      while (rs.next()) {
        rows.append(rs.getString(1)).append(';');
      }
      return rows.toString();
    }
  }

  private static File file(String name, String suffix, String content) throws Exception {
    File file = File.createTempFile("oracle-" + name, suffix);
    file.deleteOnExit();
    Files.writeString(file.toPath(), content);
    return file;
  }

  private static String run(String... args) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The generated settings file always comes first, followed by the command and its operands.
    List<String> all = new ArrayList<>(Arrays.asList(settings.getPath()));
    all.addAll(Arrays.asList(args));
    new DatabaseExplorer(new PrintStream(out, true, "UTF-8")).run(all.toArray(new String[0]));
    return out.toString("UTF-8");
  }

  @Test
  public void rootShowsViewsAndSequencesFoldersWithTheirItems() throws Exception {
    // The three folders are listed first, in that order, with the tables after them.
    String root = run("tree", "scott");
    assertTrue(root, root.startsWith("Views/\nSequences/\nXML Schemas Repository/\n"));
    assertTrue(root, root.contains("\nDOCS\n") && root.contains("\nPLAIN\n"));
    String views = run("tree", "scott/Views");
    // Only the connection's own views are listed; names starting with ALL_ must be absent.
    assertTrue(views, views.contains("DOC_TITLES\n") && views.contains("PLAIN_NAMES\n") && !views.contains("ALL_"));
    assertEquals("DOC_SEQ\nORDER_SEQ\n", run("tree", "scott/Sequences"));
    // show prints a header of # and the column names, then numbers rows from 1, all tab-separated.
    assertEquals("#\tNAME\n1\tp\n", run("show", "scott/Views/PLAIN_NAMES"));
  }

  @Test
  public void gridShowsXmlCellsAsTextAndEditsThemIncludingNull() throws Exception {
    // XML cells print as their serialized text; the # column counts from 1, while set, insert and
    // load below take a zero-based row index, so row 0 is ID 1.
    assertEquals("#\tID\tTITLE\tDOC\n1\t1\tone\t<a>1</a>\n2\t2\ttwo\t<b/>\n", run("show", "scott/DOCS"));
    run("set", "scott/DOCS", "0", "DOC", "<a>new</a>");
    // set with no value writes SQL NULL, which query reports as null.
    run("set", "scott/DOCS", "1", "DOC");
    // insert takes one value per column in order, adding the row with ID 3.
    run("insert", "scott/DOCS", "3", "three", "<c/>");
    assertEquals("<a>new</a>;null;<c/>;", query("SELECT DOC FROM DOCS ORDER BY ID"));
    // Row 1 gets a value again; load then fills index 2, the inserted row, from a file and echoes
    // the loaded text.
    run("set", "scott/DOCS", "1", "DOC", "<b>back</b>");
    File xml = file("cell", ".xml", "<loaded/>");
    assertEquals("Loaded: <loaded/>\n", run("load", "scott/DOCS", "2", "DOC", xml.getPath()));
    assertEquals("<a>new</a>;<b>back</b>;<loaded/>;", query("SELECT DOC FROM DOCS ORDER BY ID"));
  }

  @Test
  public void registersViewsAndUnregistersSchemasThroughTheDatabaseNode() throws Exception {
    // Registration goes through the do command on the repository node; its last operand pairs a
    // location URI with the file to read, separated by '='.
    String repository = "scott/XML Schemas Repository";
    File a = file("a", ".xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='a'/></xs:schema>");
    File b = file("b", ".xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='b'/></xs:schema>");
    assertEquals("true\n", run("do", repository, "register", "http://t/a.xsd", a.toURI() + "=" + a.getPath()));
    assertEquals("true\n", run("do", repository, "register", "http://t/b.xsd", b.toURI() + "=" + b.getPath()));
    // Each registered schema becomes a child named by its URL with the suffix (Global).
    assertEquals("http://t/a.xsd (Global)\nhttp://t/b.xsd (Global)\n", run("tree", repository));
    assertTrue(run("do", repository + "/http://t/b.xsd (Global)", "view").contains("name='b'"));
    // delete asks for confirmation: yes removes the schema and prints true, no keeps it and prints
    // false, so only b is left.
    assertEquals("true\n", run("do", repository + "/http://t/a.xsd (Global)", "delete", "yes"));
    assertEquals("false\n", run("do", repository + "/http://t/b.xsd (Global)", "delete", "no"));
    assertEquals("http://t/b.xsd (Global)\n", run("tree", repository));
    // Leaves the repository empty, as refusesWhatCannotBeDoneAndSaysWhy expects when it lists it.
    run("do", repository + "/http://t/b.xsd (Global)", "delete", "yes");
  }

  @Test
  public void deletesARowOfAnXmlTypeTableByItsRowid() throws Exception {
    // MEMOS has no key column, so deleting must pick the row by ROWID; its third row holds a null
    // document.
    sql("CREATE TABLE MEMOS (ID INT, DOC XMLTYPE)", "INSERT INTO MEMOS VALUES (1, XMLType('<m>1</m>'))",
        "INSERT INTO MEMOS VALUES (2, XMLType('<m>2</m>'))", "INSERT INTO MEMOS VALUES (3, NULL)");
    // Index 1 is the second row, ID 2, so IDs 1 and 3 remain and are shown as rows 1 and 2.
    assertEquals("Deleted.\n", run("delete", "scott/MEMOS", "1"));
    assertEquals("#\tID\tDOC\n1\t1\t<m>1</m>\n2\t3\tnull\n", run("show", "scott/MEMOS"));
  }

  @Test
  public void registersASchemaFromTheFileGivenForItsLocation() throws Exception {
    String repository = "scott/XML Schemas Repository";
    File e = file("e", ".xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='e'/></xs:schema>");
    // With '=' the location is a bare name and the text comes from the file after it; without '=',
    // the operand is only a file path, and the f schema's text is read from e's file.
    assertEquals("true\n", run("do", repository, "register", "http://t/e.xsd", "e.xsd=" + e.getPath()));
    assertEquals("true\n", run("do", repository, "register", "http://t/f.xsd", e.getPath()));
    assertTrue(run("do", repository + "/http://t/f.xsd (Global)", "view").contains("name='e'"));
    // Both schemas are removed so the repository is empty again.
    run("do", repository + "/http://t/e.xsd (Global)", "delete", "yes");
    run("do", repository + "/http://t/f.xsd (Global)", "delete", "yes");
  }

  @Test
  public void nxdOracleSessionBrowsesRegistersViewsAndUnregistersSchemas() throws Exception {
    File c = file("c", ".xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='c'/></xs:schema>");
    File d = file("d", ".xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='d'/></xs:schema>");
    // The answers are used in order: for the first registration c's URL, its file and yes, which
    // registers it as Local; for the second d's URL, its file and no, giving Global; then yes for
    // each of the two unregistrations.
    OracleSession session = new OracleSession(info(),
        new Answers("http://t/c.xsd", c.getPath(), "yes", "http://t/d.xsd", d.getPath(), "no", "yes", "yes"));
    StringWriter viewed = new StringWriter();
    // Viewing then writes the content type and the schema text, read back through the session's
    // own resource path, into viewed instead of opening the URL.
    session.setUrlOpener((url, type) -> {
      try (InputStream in = session.getInputStream(session.toResourcePath(url))) {
        viewed.write(type + ":" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    });
    // The first child of the session root is the schema repository.
    DatabaseNode repository = (DatabaseNode) session.getInternalList(false).get(0);
    assertEquals("XML Schemas Repository", repository.getName());
    // Each perform consumes three answers and returns TRUE when the schema is registered.
    assertEquals(Boolean.TRUE, ((ro.dalvetec.db.nodeactions.DatabaseAction) repository.getAction(RegisterXmlSchemaAction.class)).perform());
    assertEquals(Boolean.TRUE, ((ro.dalvetec.db.nodeactions.DatabaseAction) repository.getAction(RegisterXmlSchemaAction.class)).perform());
    List schemas = repository.getInternalList(false);
    DatabaseNode local = find(schemas, "http://t/c.xsd (Local)");
    DatabaseNode global = find(schemas, "http://t/d.xsd (Global)");
    // Viewing goes through the opener set above, so viewed must start with the text/xsd type and
    // hold d's element.
    assertEquals(Boolean.TRUE, ((ro.dalvetec.db.nodeactions.DatabaseAction) global.getAction(ViewAction.class)).perform());
    assertTrue(viewed.toString(), viewed.toString().startsWith("text/xsd:") && viewed.toString().contains("name='d'"));
    assertEquals(Boolean.TRUE, ((ro.dalvetec.db.nodeactions.DatabaseAction) local.getAction(UnregisterXmlSchemaAction.class)).perform());
    assertEquals(Boolean.TRUE, ((ro.dalvetec.db.nodeactions.DatabaseAction) global.getAction(UnregisterXmlSchemaAction.class)).perform());
    // Both unregistrations consumed a yes, so no schema remains.
    assertTrue(repository.getInternalList(false).isEmpty());
    session.closeConnector();
  }

  @Test
  public void nxdOracleSessionRunsXQuery() throws Exception {
    OracleSession session = new OracleSession(info(), new Answers());
    StringWriter result = new StringWriter();
    // Null parameters and options are accepted; the items serialize one after another with nothing
    // between them, and the empty sequence serializes to nothing.
    session.evaluateXQueryAsResultSet("for $i in 1 to 2 return <a>{$i}</a>", "q", null, null, null, false,
        null).serialize(new StreamResult(result));
    assertEquals("<a>1</a><a>2</a>", result.toString().trim());
    result = new StringWriter();
    session.evaluateXQueryAsResultSet("()", "q", null, null, null, false, null)
        .serialize(new StreamResult(result));
    assertEquals("", result.toString().trim());
    session.closeConnector();
  }

  @Test
  public void nxdOracleSessionOpensATableWithItsXmlCellsAsText() throws Exception {
    OracleSession session = new OracleSession(info(), new Answers());
    // This session's root lists schemas by upper-case name, with their tables beneath them.
    DatabaseNode schema = find(session.getInternalList(false), "SCOTT");
    DBTableModel grid = session.createSQLTableModel((TableModel) find(schema.getInternalList(false), "PLAIN"));
    // PLAIN's only column NAME is read at index 1, and DOCS's ID, TITLE and DOC sit at 1, 2 and 3.
    assertEquals("p", grid.getValueAt(0, 1));
    grid = session.createSQLTableModel((TableModel) find(schema.getInternalList(false), "DOCS"));
    // The ID comes back as some Number subtype, so it is compared through intValue.
    assertEquals(Arrays.asList(1, "one"), Arrays.asList(((Number) grid.getValueAt(0, 1)).intValue(), grid.getValueAt(0, 2)));
    // Row 0's document is <a>1</a> or <a>new</a> depending on which tests ran first; both start
    // with <a>.
    assertTrue(String.valueOf(grid.getValueAt(0, 3)).startsWith("<a>"));
    session.closeConnector();
  }

  @Test
  public void nxdOracleSessionListsOraclesXQueryFunctions() throws Exception {
    OracleSession session = new OracleSession(info(), new Answers());
    StringBuilder signatures = new StringBuilder();
    // Signatures are joined one per line and searched for the two ora: functions.
    for (FunctionDefinition function : session.getBuiltInFunctionProvider().getFunctions()) {
      signatures.append(function.getSignature()).append('\n');
    }
    assertTrue(signatures.toString(), signatures.indexOf("ora:contains(") >= 0 && signatures.indexOf("ora:matches(") >= 0);
    session.closeConnector();
  }

  @Test
  public void queryWrapsXmlColumnsAndSelectsRowidOnlyWhenTheTableHasThem() throws Exception {
    // The xmldb OracleSession, a different class from the nxd one above, backs the root node built
    // for the connection's schema.
    ro.dalvetec.db.xmldb.oracle.OracleSession session = new ro.dalvetec.db.xmldb.oracle.OracleSession(info(),
        new Answers());
    List tables = new OracleRootNode(session, "scott").getInternalList(false);
    QueryNode docs = ((TableNode) find(tables, "DOCS")).getQueryNode();
    // With an XML column the table is aliased x, each XML column is read through getClobVal() and
    // ROWID is selected first.
    assertEquals("SELECT ROWID,\"ID\",\"TITLE\",x.\"DOC\".getClobVal() FROM \"SCOTT\".\"DOCS\" x",
        docs.getQuery(false, false));
    assertEquals(Arrays.asList(3), docs.getXmlColumns());
    // With the second flag true ROWID is left out while the XML wrapping stays.
    assertEquals("SELECT \"ID\",\"TITLE\",x.\"DOC\".getClobVal() FROM \"SCOTT\".\"DOCS\" x",
        docs.getQuery(false, true));
    // getPlainQuery quotes the names but neither wraps XML nor adds ROWID.
    assertEquals("SELECT \"ID\",\"TITLE\",\"DOC\" FROM \"SCOTT\".\"DOCS\"", docs.getPlainQuery());
    QueryNode plain = ((TableNode) find(tables, "PLAIN")).getQueryNode();
    // PLAIN has no XML column, so no ROWID, alias or getClobVal appears.
    assertEquals("SELECT \"NAME\" FROM \"SCOTT\".\"PLAIN\"", plain.getQuery(false, false));
    session.closeConnector();
  }

  @Test
  public void refusesWhatCannotBeDoneAndSaysWhy() throws Exception {
    // A table without a key or XML column has no row identity to write by.
    assertEquals("Error (PLAIN): The rows have no key: \"SCOTT\".\"PLAIN\"\n", run("set", "scott/PLAIN", "0", "NAME", "q"));
    // The refused set leaves the stored value p as it was.
    assertEquals("p;", query("SELECT NAME FROM PLAIN"));
    // A schema whose text cannot be read is not registered.
    String refused = run("do", "scott/XML Schemas Repository", "register", "http://t/x.xsd",
        "file:/nonexistent.xsd=/nonexistent.xsd");
    assertTrue(refused, refused.startsWith("Error (RegisterSchema): ") && refused.endsWith("\nfalse\n"));
    // Nothing was registered, and other tests have removed their schemas.
    assertEquals("", run("tree", "scott/XML Schemas Repository"));
    // Another schema's views and sequences are not the connection's.
    sql("CREATE SCHEMA IF NOT EXISTS OTHER", "CREATE VIEW OTHER.ELSEWHERE AS SELECT 1 AS X", "CREATE SEQUENCE OTHER.ELSE_SEQ");
    assertTrue(!run("tree", "scott/Views").contains("ELSEWHERE") && !run("tree", "scott/Sequences").contains("ELSE_SEQ"));
  }

  /**
   * Matches the exact display name, including suffixes such as (Global); a missing name fails the
   * test with an AssertionError carrying that name instead of returning null.
   */
  private static DatabaseNode find(List nodes, String name) {
    for (Object node : nodes) {
      if (((DatabaseNode) node).getName().equals(name)) {
        return (DatabaseNode) node;
      }
    }
    throw new AssertionError(name);
  }

  /**
   * Reads the generated settings file, so it works only after createTables.
   */
  private static DBConnectionInfo info() throws Exception {
    Properties properties = new Properties();
    try (InputStream in = Files.newInputStream(settings.toPath())) {
      properties.load(in);
    }
    return new DBConnectionInfo(properties);
  }
}
