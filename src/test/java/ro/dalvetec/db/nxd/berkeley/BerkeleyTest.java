/*
 * Drives the command-line DatabaseExplorer against a Berkeley DB XML environment and checks what
 * it prints or throws. Before each test a fresh temporary home folder and a properties file naming
 * the berkeley connector and that home are made. run puts that settings file before its own
 * arguments, captures the printing as UTF-8 and trims it. books() seeds two containers through the
 * same commands, and many tests start from it. One test points settings at other homes, and the
 * last builds a BerkeleySession directly.
 */
package ro.dalvetec.db.nxd.berkeley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.dalvetec.db.CommandLineDialogs;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DatabaseExplorer;
import ro.dalvetec.db.actions.DeleteAction;
import ro.dalvetec.db.exceptions.DBConnectorException;
import ro.dalvetec.db.factory.ConnectionFactory;

/**
 * The Berkeley DB XML jobs through the start, each start a new session on an environment in a temporary folder.
 */
public class BerkeleyTest {

  /**
   * JUnit creates this folder before each test and deletes it after, so every test gets a new home
   * and settings file.
   */
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * The environment home; tests check files Berkeley DB creates there and drop stray files into
   * it.
   */
  private File home;

  /**
   * Path of the properties file that run passes first; reassigning it switches the environment for
   * the following run calls.
   */
  private String settings;

  @Before
  public void createEnvironment() throws Exception {
    home = temp.newFolder("home");
    settings = settings(home.getPath());
  }

  /**
   * Writes the settings to a new temporary file and returns its path; the home given may be empty
   * or missing, to test failed connections.
   */
  private String settings(String home) throws Exception {
    Properties p = new Properties();
    p.setProperty("connector", "berkeley");
    p.setProperty("home", home);
    p.setProperty("logLevel", "DEBUG");
    File file = temp.newFile();
    try (FileWriter w = new FileWriter(file)) {
      p.store(w, null);
    }
    return file.getPath();
  }

  /** Runs the start; returns what it printed. */
  private String run(String... args) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The stream flushes on each write and encodes UTF-8, matching the decoding below, so results
    // such as Béta compare intact.
    new DatabaseExplorer(new PrintStream(out, true, StandardCharsets.UTF_8))
        .run(Stream.concat(Stream.of(settings), Stream.of(args)).toArray(String[]::new));
    // Trimming drops the trailing newline, so one-line outputs compare exactly and no output gives
    // the empty string.
    return out.toString(StandardCharsets.UTF_8).trim();
  }

  private String file(String name, String content) throws Exception {
    // Input files go in the temporary root, outside home, so they never appear as environment
    // entries; reusing a name overwrites the earlier file.
    File file = new File(temp.getRoot(), name);
    Files.writeString(file.toPath(), content);
    return file.getPath();
  }

  private Set<String> lines(String text) {
    // A set makes tree listings compare in any order; duplicate lines collapse into one.
    return new HashSet<>(Arrays.asList(text.split("\n")));
  }

  /** Two containers: books.bdbxml with a.xml and b.xml, notes.dbxml with n.xml. */
  private void books() throws Exception {
    // The bare name 'books' must come out as books.bdbxml, while notes.dbxml keeps its name.
    run("do", "/", "add-container", "books");
    run("do", "/", "add-container", "notes.dbxml");
    // Two files in one upload; b.xml holds the accented title the query tests look for.
    run("do", "books.bdbxml", "upload", file("a.xml", "<book id='1'><title>Alpha</title></book>"),
        file("b.xml", "<book id='2'><title>Béta</title></book>"));
    run("do", "notes.dbxml", "upload", file("n.xml", "<note>hi</note>"));
  }

  @Test
  public void opensAndClosesTheEnvironment() throws Exception {
    // The second run checks the environment can be opened again after the first.
    assertEquals("", run("tree"));
    assertEquals("", run("tree"));
    // The environment's region file must exist in home after the runs.
    assertTrue(new File(home, "__db.001").exists());
    // A home that does not exist must fail with a message ending in its path's last part.
    settings = settings(new File(home, "missing").getPath());
    assertTrue(assertThrows(DBConnectorException.class, () -> run("tree")).getMessage().endsWith("missing does not exist or is not a directory."));
    // An empty home must fail with a message asking for DB_HOME.
    settings = settings("");
    assertTrue(assertThrows(DBConnectorException.class, () -> run("tree")).getMessage().contains("Set the Berkeley DB XML environment home directory (DB_HOME)"));
  }

  @Test
  public void listsTheContainers() throws Exception {
    books();
    // A .dbxml file that is no container and a .txt file must both be left out of the listing.
    Files.writeString(new File(home, "plain.dbxml").toPath(), "not a container");
    Files.writeString(new File(home, "readme.txt").toPath(), "text");
    assertEquals(Set.of("books.bdbxml/", "notes.dbxml/"), lines(run("tree")));
  }

  @Test
  public void addsContainers() throws Exception {
    assertEquals("Added.", run("do", "/", "add-container", "books"));
    // old.xml must become old.bdbxml: a non-container suffix is replaced, not kept.
    assertEquals("Added.", run("do", "/", "add-container", "old.xml"));
    assertEquals("Added.", run("do", "/", "add-container", "c.dbxml"));
    // An existing name prints the error with the operation's name and then Not added; with no name
    // only Not added is printed.
    assertEquals("Error (Add container): Container exists: books.bdbxml\nNot added.",
        run("do", "/", "add-container", "books.bdbxml"));
    assertEquals("Not added.", run("do", "/", "add-container"));
    assertEquals(Set.of("books.bdbxml/", "old.bdbxml/", "c.dbxml/"), lines(run("tree")));
  }

  @Test
  public void uploadsFilesInOneTransaction() throws Exception {
    books();
    assertEquals("a.xml\nb.xml", run("tree", "books.bdbxml"));
    // bad.xml is unclosed, so the whole upload must fail: m.xml is not stored either, as the
    // listing of notes.dbxml shows.
    String printed = run("do", "notes.dbxml", "upload", file("m.xml", "<m/>"), file("bad.xml", "<bad>"));
    assertTrue(printed, printed.startsWith("Error (notes.dbxml): Add resources transaction failed.\nCould not parse the file "
        + new File(temp.getRoot(), "bad.xml").getPath() + ": "));
    // Column 6 is just past the five characters of '<bad>'.
    assertTrue(printed.endsWith("line 1, column 6\nNot uploaded."));
    // o.xml comes before the duplicate n.xml, yet it must not be stored.
    printed = run("do", "notes.dbxml", "upload", file("o.xml", "<o/>"), file("n.xml", "<n/>"));
    assertTrue(printed, printed.contains("Document exists: n.xml\nNot uploaded."));
    assertEquals("n.xml", run("tree", "notes.dbxml"));
    // An upload with no files is refused.
    assertEquals("Not uploaded.", run("do", "notes.dbxml", "upload"));
  }

  @Test
  public void listsTheDocumentsOfEachContainer() throws Exception {
    books();
    assertEquals("a.xml\nb.xml", run("tree", "books.bdbxml"));
    assertEquals("n.xml", run("tree", "notes.dbxml"));
    // The exception's message is prefixed only to compare one string; the message itself is 'No
    // such node: other.dbxml'.
    assertEquals("Error: No such node: other.dbxml",
        assertThrows(IllegalArgumentException.class, () -> run("tree", "other.dbxml")).getMessage().replaceFirst("^", "Error: "));
  }

  @Test
  public void opensAndSavesDocuments() throws Exception {
    books();
    assertEquals("<book id='1'><title>Alpha</title></book>", run("do", "books.bdbxml/a.xml", "open"));
    assertEquals("<note>hi</note>", run("do", "notes.dbxml/n.xml", "open"));
    assertEquals("Saved.", run("do", "books.bdbxml/a.xml", "save", file("edit.xml", "<book id='1'><title>Alpha 2</title></book>")));
    assertEquals("<book id='1'><title>Alpha 2</title></book>", run("do", "books.bdbxml/a.xml", "open"));
    // Saving to a missing document must throw, not create it.
    assertEquals("Document not found: z.xml", assertThrows(IOException.class,
        () -> run("do", "books.bdbxml/z.xml", "save", file("edit.xml", "<z/>"))).getMessage());
    // A malformed save must throw with the error's place and leave the stored n.xml unchanged, as
    // the next open shows.
    assertTrue(assertThrows(IOException.class, () -> run("do", "notes.dbxml/n.xml", "save", file("bad.xml", "<a>")))
        .getMessage().endsWith("line 1, column 4"));
    assertEquals("<note>hi</note>", run("do", "notes.dbxml/n.xml", "open"));
  }

  @Test
  public void renamesContainers() throws Exception {
    books();
    assertEquals("Renamed.", run("do", "books.bdbxml", "rename", "library"));
    // memos.txt must become memos.bdbxml, the same rule as for added containers.
    assertEquals("Renamed.", run("do", "notes.dbxml", "rename", "memos.txt"));
    assertEquals(Set.of("library.bdbxml/", "memos.bdbxml/"), lines(run("tree")));
    assertEquals("a.xml\nb.xml", run("tree", "library.bdbxml"));
    // 'memos' maps to the existing memos.bdbxml, so this rename clashes.
    assertEquals("Error (library.bdbxml): Container exists: memos.bdbxml\nNot renamed.",
        run("do", "library.bdbxml", "rename", "memos"));
    assertEquals("Not renamed.", run("do", "library.bdbxml", "rename"));
  }

  @Test
  public void deletesContainers() throws Exception {
    books();
    // The deleted container leaves the listing; deleting the last one leaves empty output.
    assertEquals("Deleted.", run("do", "books.bdbxml", "delete"));
    assertEquals("notes.dbxml/", run("tree"));
    assertEquals("Deleted.", run("do", "notes.dbxml", "delete"));
    assertEquals("", run("tree"));
  }

  @Test
  public void runsQueriesOverContainers() throws Exception {
    books();
    // $word is an external parameter; BETA must find Béta and alp must find Alpha, so the match
    // ignores case and accents and takes a prefix.
    String query = file("q.xq", "declare variable $word external;\n"
        + "for $b in collection('books.bdbxml')/book[dbxml:contains(title, $word)]\n"
        + "return <hit name='{dbxml:metadata('dbxml:name', $b)}'>{$b/title/text()}</hit>");
    // The attribute written with single quotes in the query comes back with double quotes.
    assertEquals("<hit name=\"b.xml\">Béta</hit>", run("query", query, "word=BETA"));
    assertEquals("<hit name=\"a.xml\">Alpha</hit>", run("query", query, "word=alp"));
    assertEquals("hi", run("query", file("d.xq", "string(doc('notes.dbxml/n.xml'))")));
    // '@' marks an input document file: the query counts the one document in notes.dbxml, then
    // returns /n of in.xml, giving 1 followed by the element.
    assertEquals("1<n>x</n>", run("query", file("i.xq", "count(collection('notes.dbxml')), /n"), "@" + file("in.xml", "<n>x</n>")));
  }

  @Test
  public void validatesQueriesWithTheErrorsPlace() throws Exception {
    assertEquals("Valid.", run("validate", file("ok.xq", "collection('books.bdbxml')//title")));
    // A syntax error carries its line and column in the printed prefix.
    assertEquals("Error at line 2, column 1: XPST0003: expected \")\", found \"return\", line 2, column 1"
        + " (Error parsing an XQuery expression)", run("validate", file("bad.xq", "for $x in (1, 2\nreturn $x")));
    // This undeclared variable is reported with no place, so the message has no 'at line' part.
    assertEquals("Error: XPST0008: Unresolved reference to variable $p (Error parsing an XQuery expression)",
        run("validate", file("undeclared.xq", "\n\n$p")));
  }

  @Test
  public void listsTheBuiltInFunctions() throws Exception {
    List<String> functions = Arrays.asList(run("functions").split("\n"));
    // Fourteen functions, with fn:collection listed first.
    assertEquals(14, functions.size());
    assertEquals("fn:collection() as node()*", functions.get(0));
    assertTrue(functions.contains("dbxml:contains($toLookIn as xs:string?, $toLookFor as xs:string?) as xs:boolean"));
    assertTrue(functions.contains("dbxml:node-to-handle($node as node()) as xs:string"));
  }

  @Test
  public void reportsQueryErrorsAtTheirPlace() throws Exception {
    books();
    assertEquals("Error at line 2, column 2: FOAR0001: Integer division by zero, line 2, column 2"
        + " (Error evaluating an XQuery expression)", run("query", file("div.xq", "declare variable $n external;\n1 div xs:integer($n)"), "n=0"));
    // Column 12 is where the string argument of collection begins.
    assertTrue(run("query", file("c.xq", "collection('none.dbxml')")).startsWith("Error at line 1, column 12: FODC0002: Container not found: none.dbxml"));
  }

  @Test
  public void worksOnContainersWhoseNamesNeedEncoding() throws Exception {
    // A name with a space: commands take it plain, while the query below refers to the container
    // as my%20books.bdbxml.
    run("do", "/", "add-container", "my books");
    run("do", "my books.bdbxml", "upload", file("a b.xml", "<a/>"));
    assertEquals("a b.xml", run("tree", "my books.bdbxml"));
    assertEquals("<a/>", run("do", "my books.bdbxml/a b.xml", "open"));
    assertEquals("Saved.", run("do", "my books.bdbxml/a b.xml", "save", file("e.xml", "<e/>")));
    // After the save the document holds <e/>, so the [e] filter selects it and its name is
    // printed.
    assertEquals("a b.xml", run("query", file("n.xq", "dbxml:metadata('dbxml:name', collection('my%20books.bdbxml')[e])")));
  }

  @Test
  public void formatsResultsUnlessTheOptionIsOff() throws Exception {
    String query = file("f.xq", "<a><b/></a>");
    // Formatting is on by default; line breaks and indentation are normalised so the check does
    // not hang on the indent.
    assertEquals("<a>\n<b/>\n</a>", run("query", query).replaceAll("\r?\n\\s*", "\n"));
    // This system property turns formatting off; finally clears it so the later runs and other
    // tests see the default.
    System.setProperty("xquery.format.transformer.output", "false");
    try {
      assertEquals("<a><b/></a>", run("query", query));
    } finally {
      System.clearProperty("xquery.format.transformer.output");
    }
    // A plain string result is expected back unchanged.
    assertEquals("1 2", run("query", file("s.xq", "'1 2'")));
  }

  @Test
  public void containersOfferOnlyTheirOwnActions() throws Exception {
    run("do", "/", "add-container", "books");
    Properties settings = new Properties();
    settings.setProperty("home", home.getPath());
    // The session is built directly from a setting with only home, with command-line dialogs and
    // messages printed to standard output.
    BerkeleySession session = new BerkeleySession(new DBConnectionInfo(settings),
        new ConnectionFactory(new CommandLineDialogs(List.of()), System.out::println));
    try {
      // The container added above is the only one, so it is first in the list.
      BerkeleyContainer container = (BerkeleyContainer) session.getInternalList(false).get(0);
      // A container must refuse create-container and rename-by-copy but offer delete, while the
      // session offers create-container.
      assertNull(container.getAction(ro.dalvetec.db.actions.CreateContainerAction.class));
      assertNull(container.getAction(ro.dalvetec.db.actions.RenameByCopyAction.class));
      assertNotNull(container.getAction(DeleteAction.class));
      assertNotNull(session.getAction(ro.dalvetec.db.actions.CreateContainerAction.class));
    } finally {
      // Closed in finally so the environment is released even when an assertion fails.
      session.closeConnector();
    }
  }
}
