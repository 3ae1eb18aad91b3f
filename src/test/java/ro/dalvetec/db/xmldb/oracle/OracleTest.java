/*
 * Runs the Oracle XML DB connector end to end through the command-line entry of DatabaseExplorer.
 * Each test gets a new temporary directory holding a settings file and the database file db. The
 * run helper passes the settings path first and returns what the explorer prints; fails returns
 * the message of an exception instead. The sql helper seeds tables over its own JDBC connection,
 * while docs and schema build repository content through the explorer itself. Assertions compare
 * printed lines: actions print true or false, Saved, Deleted, Not available or an error line.
 */
package ro.dalvetec.db.xmldb.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import ro.dalvetec.db.DatabaseExplorer;

/**
 * The Oracle XML DB jobs through the start, on the Oracle stand-in; each test on a new database.
 */
public class OracleTest {

  /**
   * The docs folder that the docs helper creates under public.
   */
  private static final String DOCS = "XML Repository/public/docs";

  private File dir;

  private String settings;

  @Before
  public void newDatabase() throws Exception {
    dir = Files.createTempDirectory("oracle").toFile();
    dir.deleteOnExit();
    // Backslashes would be read as escapes when the properties file is loaded, so the path is
    // written with forward slashes.
    settings = file("settings.properties", "connector=oracle\ndriver=ro.dalvetec.stubs.oracle.OracleStandIn\n"
        + "url=jdbc:oracle-standin:" + new File(dir, "db").getPath().replace('\\', '/') + "\nuser=scott\n");
  }

  private String run(String... args) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    List<String> all = new ArrayList<>(Arrays.asList(settings));
    all.addAll(Arrays.asList(args));
    new DatabaseExplorer(new PrintStream(out, true, "UTF-8")).run(all.toArray(new String[0]));
    return out.toString("UTF-8");
  }

  /**
   * Returns the exception message, or the output prefixed with no error: when nothing is thrown,
   * so a contains check for an error code then fails.
   */
  private String fails(String... args) {
    try {
      return "no error: " + run(args);
    } catch (Exception e) {
      return e.getMessage();
    }
  }

  /**
   * A TreeSet sorts the lines and drops duplicates, and the join leaves no trailing newline, so
   * expected values end without one.
   */
  private static String sorted(String lines) {
    return String.join("\n", new java.util.TreeSet<>(Arrays.asList(lines.split("\n"))));
  }

  private String file(String name, String content) throws Exception {
    File file = new File(dir, name);
    Files.writeString(file.toPath(), content);
    return file.getPath();
  }

  /**
   * Opens a separate connection as scott and runs the statements in the given order on one
   * Statement; both are closed afterwards.
   */
  private void sql(String... statements) throws Exception {
    Class.forName("ro.dalvetec.stubs.oracle.OracleStandIn");
    try (Connection c = DriverManager.getConnection("jdbc:oracle-standin:" + new File(dir, "db"), "scott", "");
        Statement s = c.createStatement()) {
      for (String statement : statements) {
        s.execute(statement);
      }
    }
  }

  /**
   * A folder docs under /public holding a.xml, b.xml and c.bin.
   */
  private void docs() throws Exception {
    assertEquals("true\n", run("do", "XML Repository/public", "new-folder", "docs"));
    assertEquals("true\n", run("do", DOCS, "import", file("a.xml", "<a><i>1</i></a>"), file("b.xml", "<b/>"),
        file("c.bin", "bytes")));
  }

  /**
   * The answer yes registers the schema as Local and no as Global; the element is named after that
   * answer, so a viewed schema shows which one it is. Each call overwrites s.xsd.
   */
  private void schema(String url, String local) throws Exception {
    assertEquals("true\n", run("do", "XML Schemas Repository", "register", url,
        file("s.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='" + local
            + "'/></xs:schema>"), local));
  }

  private void table() throws Exception {
    // Row 2 gets a NULL document, which later shows as null or (null).
    sql("CREATE TABLE SCOTT.PO (ID NUMBER PRIMARY KEY, NAME VARCHAR2(9), DOC XMLTYPE)",
        "INSERT INTO SCOTT.PO VALUES (1, 'one', '<po n=\"1\"/>')", "INSERT INTO SCOTT.PO VALUES (2, 'two', NULL)");
  }

  @Test
  public void buildsTheConnectionTree() throws Exception {
    table();
    assertEquals("XML Repository/\nXML Schemas Repository/\nSCOTT/\nSYS/\nscott/\n", run("tree"));
    // SCOTT lists only PO, the table made by the table helper.
    assertEquals("PO\n", run("tree", "SCOTT"));
  }

  @Test
  public void browsesFolders() throws Exception {
    docs();
    assertEquals("public/\n", run("tree", "XML Repository"));
    assertEquals("docs/\n", run("tree", "XML Repository/public"));
    assertEquals("a.xml\nb.xml\nc.bin\n", run("tree", DOCS));
  }

  @Test
  public void opensAndSavesFiles() throws Exception {
    docs();
    // open prints the content and then the nxd: URL of the resource; removing all whitespace makes
    // the check independent of formatting.
    assertEquals("<a><i>1</i></a>nxd:/RESOURCE/public/docs/a.xml", run("do", DOCS + "/a.xml", "open").replaceAll("\\s", ""));
    assertEquals("Saved.\n", run("do", DOCS + "/a.xml", "save", file("a2.xml", "<a><i>2</i></a>")));
    assertTrue(run("do", DOCS + "/a.xml", "open").replaceAll("\\s", "").startsWith("<a><i>2</i></a>"));
    assertEquals("Saved.\n", run("do", DOCS + "/c.bin", "save", file("c2.bin", "new bytes")));
    // The binary content prints as stored, followed by a newline and its URL.
    assertEquals("new bytes\nnxd:/RESOURCE/public/docs/c.bin\n", run("do", DOCS + "/c.bin", "open"));
    // The database refuses text that is not XML for an XML file; the file keeps its content.
    assertTrue(fails("do", DOCS + "/b.xml", "save", file("b2.xml", "not xml")).contains("ORA-31011"));
    assertTrue(run("do", DOCS + "/b.xml", "open").startsWith("<b/>"));
  }

  @Test
  public void createsFolders() throws Exception {
    assertEquals("true\n", run("do", "XML Repository/public", "new-folder", "top"));
    assertEquals("true\n", run("do", "XML Repository/public/top", "new-folder", "inner"));
    // A second folder of the same name prints an error line and false.
    assertEquals("Error: A collection of that name already exists: inner\nfalse\n",
        run("do", "XML Repository/public/top", "new-folder", "inner"));
    // A name with a slash prints only false.
    assertEquals("false\n", run("do", "XML Repository/public/top", "new-folder", "a/b"));
    assertEquals("inner/\n", run("tree", "XML Repository/public/top"));
    // The repository root offers no new-folder action.
    assertEquals("Not available.\n", run("do", "XML Repository", "new-folder", "top"));
  }

  @Test
  public void importsFiles() throws Exception {
    docs();
    // Splitting at the lookbehind keeps the newline with the first piece, so this yields exactly
    // the content type line.
    assertEquals("text/xml\n", run("do", DOCS + "/b.xml", "properties").split("ContentType: ")[1].split("(?<=\n)")[0]);
    assertTrue(run("do", DOCS + "/c.bin", "properties").contains("ContentType: application/octet-stream\n"));
    assertEquals("bytes\nnxd:/RESOURCE/public/docs/c.bin\n", run("do", DOCS + "/c.bin", "open"));
    // Import with no files prints false.
    assertEquals("false\n", run("do", DOCS, "import"));
  }

  @Test
  public void aFileTheDatabaseDoesNotCreateIsReportedAsNotImported() throws Exception {
    docs();
    String a = file("a.xml", "<a/>");
    // docs already holds an a.xml from the docs helper; the failure names the local file by its
    // absolute path and ends with false.
    assertEquals("Error (Import files): \nCould not add file " + new File(a).getAbsolutePath() + "\n\nfalse\n",
        run("do", DOCS, "import", a));
  }

  @Test
  public void deletesFilesAndFolders() throws Exception {
    docs();
    assertEquals("Deleted.\n", run("do", DOCS + "/b.xml", "delete"));
    assertEquals("a.xml\nc.bin\n", run("tree", DOCS));
    // Deleting the folder removes it with its files, so public lists nothing.
    assertEquals("Deleted.\n", run("do", DOCS, "delete"));
    assertEquals("", run("tree", "XML Repository/public"));
    assertEquals("Not available.\n", run("do", "XML Repository", "delete"));
  }

  @Test
  public void renamesAndMovesFiles() throws Exception {
    docs();
    assertEquals("true\n", run("do", DOCS + "/a.xml", "rename", "z.xml"));
    // move prints the target folder path.
    assertEquals("/public\n", run("do", DOCS + "/b.xml", "move", "/public"));
    // Sorted because the test does not rely on the listing order.
    assertEquals("b.xml\ndocs/", sorted(run("tree", "XML Repository/public")));
    assertEquals("c.bin\nz.xml", sorted(run("tree", DOCS)));
    // Moving into a folder that does not exist prints the database error.
    assertTrue(run("do", DOCS + "/z.xml", "move", "/none").startsWith("Error (Move): ORA-31001"));
    assertEquals("Not available.\n", run("do", DOCS, "rename", "x"));
  }

  @Test
  public void showsProperties() throws Exception {
    docs();
    String file = run("do", DOCS + "/a.xml", "properties");
    // The properties print in a fixed order; (?s) lets the creation date part match any text,
    // newlines included.
    assertTrue(file, file.matches("(?s)CreationDate: \\d{4}-.*\nDisplayName: a.xml\nLanguage: en-US\nCharacterSet: UTF-8\n"
        + "ContentType: text/xml\nRefCount: 1\nOwner: SCOTT\nCreator: SCOTT\nLastModifier: SCOTT\nSchemaElement: null\n"));
    assertTrue(run("do", DOCS, "properties").contains("DisplayName: docs\n"));
  }

  @Test
  public void browsesSchemas() throws Exception {
    schema("http://e.com/a.xsd", "yes");
    schema("http://e.com/b.xsd", "no");
    assertEquals("http://e.com/a.xsd (Local)\nhttp://e.com/b.xsd (Global)\n", run("tree", "XML Schemas Repository"));
  }

  @Test
  public void viewsSchemas() throws Exception {
    schema("http://e.com/a.xsd", "yes");
    schema("http://e.com/b.xsd", "no");
    assertTrue(run("do", "XML Schemas Repository/http://e.com/b.xsd (Global)", "view").contains("name='no'"));
    assertTrue(run("do", "XML Schemas Repository/http://e.com/a.xsd (Local)", "view").contains("name='yes'"));
  }

  @Test
  public void registersSchemas() throws Exception {
    schema("http://e.com/a.xsd", "yes");
    // The same URL can be registered once as Local and once as Global, and both stay listed.
    schema("http://e.com/a.xsd", "no");
    // A second Local registration of the same URL is refused with a database error.
    assertTrue(run("do", "XML Schemas Repository", "register", "http://e.com/a.xsd", file("s.xsd", "<xs:schema"
        + " xmlns:xs='http://www.w3.org/2001/XMLSchema'/>"), "yes").startsWith("Error (Register...): ORA-31085"));
    assertTrue(run("do", "XML Schemas Repository", "register", "http://e.com/c.xsd", file("c.xml", "<c/>"), "no")
        .startsWith("Error (Register...): ORA-31154"));
    // Without a file the registration prints false.
    assertEquals("false\n", run("do", "XML Schemas Repository", "register", "http://e.com/d.xsd"));
    assertEquals("http://e.com/a.xsd (Global)\nhttp://e.com/a.xsd (Local)\n", run("tree", "XML Schemas Repository"));
  }

  @Test
  public void unregistersSchemas() throws Exception {
    schema("http://e.com/a.xsd", "yes");
    schema("http://e.com/b.xsd", "no");
    // Answering no to the confirmation keeps the schema and prints false.
    assertEquals("false\n", run("do", "XML Schemas Repository/http://e.com/a.xsd (Local)", "unregister", "no"));
    assertEquals("true\n", run("do", "XML Schemas Repository/http://e.com/a.xsd (Local)", "unregister", "yes"));
    assertEquals("http://e.com/b.xsd (Global)\n", run("tree", "XML Schemas Repository"));
  }

  @Test
  public void runsXQuery() throws Exception {
    docs();
    // The items of the result sequence print on one line in order: the element, then 3, then the
    // string.
    assertEquals("<n>1</n>3 it's\n",
        run("query", file("q.xq", "for $i in doc('/public/docs/a.xml')//i return <n>{string($i)}</n>, 1 + 2, \"it's\"")));
    table();
    // The row whose DOC is NULL adds no element, so ora:view yields one po.
    assertEquals("true 2<po n=\"1\"/>\n", run("query", file("ora.xq",
        "ora:matches('Hello', '^h', 'i'), ora:sqrt(4), ora:view('SCOTT', 'PO')/ROW/DOC/*")));
    // An incomplete expression gives an error line that carries the parse error.
    assertTrue(run("query", file("e.xq", "1 +")).matches("Error: .*ORA-19114: error during parsing the XQuery(?s).*"));
  }

  @Test
  public void listsOraFunctions() throws Exception {
    String functions = run("functions");
    // Exactly seven ora: functions are listed, one per line.
    assertEquals(7, functions.split("\n").length);
    assertTrue(functions.startsWith("ora:contains(input_text, text_query, policy_name, policy_owner) as xs:integer()\n"));
    assertTrue(functions.contains("ora:sqrt(number as xs:double) as xs:double\n"));
  }

  @Test
  public void browsesTablesWithXmlTypeColumns() throws Exception {
    table();
    // show adds each column's type in brackets, and a NULL document prints as null.
    assertEquals("#\tID [NUMBER]\tNAME [VARCHAR2]\tDOC [SYS.XMLTYPE]\n1\t1\tone\t<po n=\"1\"/>\n2\t2\ttwo\tnull\n",
        run("show", "SCOTT/PO"));
  }

  @Test
  public void opensXmlTypeCellsAsTheEditorGetsThem() throws Exception {
    table();
    // cell prints a NULL document as (null), unlike show.
    assertEquals("<po n=\"1\"/>\n(null)\n", run("cell", "SCOTT/PO", "0", "DOC") + run("cell", "SCOTT/PO", "1", "DOC"));
  }

  @Test
  public void loadsXmlFilesIntoXmlTypeCells() throws Exception {
    table();
    assertEquals("Loaded: <n>2</n>\n", run("load", "SCOTT/PO", "1", "DOC", file("n.xml", "<n>2</n>")));
    // The column can be named or given by number; 3 is DOC, counted after the leading column.
    assertEquals("Loaded: <m/>\n", run("load", "SCOTT/PO", "0", "3", file("m.xml", "<m/>")));
    assertEquals("Cancelled.\n", run("load", "SCOTT/PO", "0", "DOC"));
    // Both loads went into stored rows, so show finds them in the table.
    assertEquals("#\tID [NUMBER]\tNAME [VARCHAR2]\tDOC [SYS.XMLTYPE]\n1\t1\tone\t<m/>\n2\t2\ttwo\t<n>2</n>\n",
        run("show", "SCOTT/PO"));
  }
}
