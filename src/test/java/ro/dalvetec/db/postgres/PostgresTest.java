/*
 * Runs table browsing and editing jobs for PostgreSQL, both through DatabaseExplorer commands and
 * by calling session and table model classes directly. One admin connection, opened once from the
 * settings file, resets explorer_docs before each test to two rows, one with an XML body and one
 * with a null body. query and body read back over that connection what the code under test wrote.
 * session builds a PostgresSession whose dialogs answer with the given values and whose error
 * messages collect in errors, a list JUnit recreates with each new test instance.
 */
package ro.dalvetec.db.postgres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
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
import java.util.Properties;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ro.dalvetec.db.CommandLineDialogs;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DBTableModel;
import ro.dalvetec.db.DatabaseExplorer;
import ro.dalvetec.db.JdbcRecordSet;
import ro.dalvetec.db.ResultSetMode;
import ro.dalvetec.db.connection.ConnectionProperties;
import ro.dalvetec.db.session.SessionContext;

/**
 * The PostgreSQL jobs, against the server that .ci/start-postgres starts.
 */
public class PostgresTest {

  private static final String SETTINGS = "settings/postgres.properties";

  /**
   * Set once and shared: its URL and credentials serve the admin connection and every session
   * built here.
   */
  private static DBConnectionInfo info;

  private static Connection admin;

  /**
   * Error messages reported by the sessions built here; tests check it for a given message or for
   * emptiness.
   */
  private final List<String> errors = new ArrayList<>();

  @BeforeClass
  public static void connect() throws Exception {
    Properties settings = new Properties();
    try (FileReader reader = new FileReader(SETTINGS)) {
      settings.load(reader);
    }
    info = new DBConnectionInfo(settings);
    admin = DriverManager.getConnection(info.getURL(), info.getUsername(), info.getPassword());
  }

  @Before
  public void createTable() throws SQLException {
    try (Statement s = admin.createStatement()) {
      // Dropping and recreating gives each test the same two rows, whatever earlier tests changed.
      s.execute("DROP TABLE IF EXISTS explorer_docs");
      s.execute("CREATE TABLE explorer_docs (id integer PRIMARY KEY, title varchar(20), body xml)");
      s.execute("INSERT INTO explorer_docs VALUES (1, 'first', '<note>A</note>'), (2, 'second', NULL)");
    }
  }

  private static String run(String... args) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    List<String> all = new ArrayList<>(Arrays.asList(SETTINGS));
    all.addAll(Arrays.asList(args));
    new DatabaseExplorer(new PrintStream(out, true, "UTF-8")).run(all.toArray(new String[0]));
    return out.toString("UTF-8");
  }

  private static String query(String sql) throws SQLException {
    try (Statement s = admin.createStatement(); ResultSet rs = s.executeQuery(sql)) {
      // Returns the first column of the first row, or null when no row matches; a SQL NULL also
      // comes back as null.
      return rs.next() ? rs.getString(1) : null;
    }
  }

  private static String body(int id) throws SQLException {
    // body::text gives the stored XML serialized as a string, or null when the row is missing or
    // its body is NULL.
    return query("SELECT body::text FROM explorer_docs WHERE id = " + id);
  }

  /**
   * Bytes are written unchanged, so the caller picks the encoding, as the ISO-8859-1 test does.
   */
  private static File file(String name, byte[] content) throws Exception {
    File file = File.createTempFile(name, ".xml");
    file.deleteOnExit();
    Files.write(file.toPath(), content);
    return file;
  }

  private PostgresSession session(String... answers) {
    // Each answer goes to the next dialog prompt, such as the file path a load asks for.
    return new PostgresSession(info, new ConnectionProperties(new CommandLineDialogs(Arrays.asList(answers)), errors::add));
  }

  @Test
  public void listsTablesAndShowsRowsWithXmlAsText() throws Exception {
    // The table name must appear as a whole line of the tree output.
    assertTrue(run("tree").lines().anyMatch("explorer_docs"::equals));
    assertEquals("#\tid\ttitle\tbody\n1\t1\tfirst\t<note>A</note>\n2\t2\tsecond\tnull\n", run("show", "explorer_docs"));
  }

  @Test
  public void loadsXmlFileIntoStoredCellInItsDeclaredEncoding() throws Exception {
    // In ISO-8859-1 the é is the single byte 0xE9, which is not valid UTF-8 before '<'; only
    // honouring the declared encoding stores café.
    File latin1 = file("latin1", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><n>caf\u00e9</n>".getBytes(StandardCharsets.ISO_8859_1));
    // Row index 1 is id 2, so body(2) is checked, and only for its ending.
    assertTrue(run("load", "explorer_docs", "1", "body", latin1.getPath()).startsWith("Loaded"));
    assertTrue(body(2).endsWith("<n>caf\u00e9</n>"));
  }

  @Test
  public void fileLoadRefusesFragmentAndCancelChangesNothing() throws Exception {
    // Text followed by two elements is not a single XML document.
    File fragment = file("fragment", "some text<a/><b/>".getBytes(StandardCharsets.UTF_8));
    // The only answer is the file path the load dialog asks for.
    PostgresSession session = session(fragment.getPath());
    DBTableModel model = session.openTable(null, "explorer_docs");
    try {
      ((PostgresTableModel) model).setValueFromXmlFile(0, 3);
      fail("A fragment is no document");
    } catch (SQLException e) {
      // The server's message names the document as invalid XML.
      assertTrue(e.getMessage(), e.getMessage().contains("invalid XML document"));
    }
    // The failed load leaves the model's value as it was.
    assertEquals("<note>A</note>", model.getValueAt(0, 3));
    // Without a file path the load is cancelled and the stored body of id 1 is untouched.
    assertEquals("Cancelled.\n", run("load", "explorer_docs", "0", "body"));
    assertEquals("<note>A</note>", body(1));
    session.close();
  }

  @Test
  public void keepsFileLoadedIntoPendingRowInMemoryUntilInserted() throws Exception {
    // The DOCTYPE declares an internal entity; the stored body must keep it and the unexpanded &w;
    // reference exactly as in the file.
    File note = file("note", "<!DOCTYPE n [<!ENTITY w \"world\">]><n>&w;</n>".getBytes(StandardCharsets.UTF_8));
    PostgresSession session = session(note.getPath());
    DBTableModel model = session.openTable(null, "explorer_docs");
    // The last model row is the pending new row, not yet in the table; loading into it changes
    // memory only, so the count stays 2.
    int pending = model.getRowCount() - 1;
    assertTrue(((PostgresTableModel) model).setValueFromXmlFile(pending, 3));
    assertEquals("2", query("SELECT count(*) FROM explorer_docs"));
    // Column 1 is id, given 3 before insertRow writes the pending row with its loaded body.
    model.setValueAt("3", pending, 1);
    model.insertRow();
    assertEquals("<!DOCTYPE n [<!ENTITY w \"world\">]><n>&w;</n>", body(3));
    // The loaded value does not carry over: the last row's body is null again after the insert.
    assertNull(model.getValueAt(model.getRowCount() - 1, 3));
    session.close();
  }

  @Test
  public void setsCellsInXmlAndVarcharColumns() throws Exception {
    // Row index 1 is id 2; one command edits the xml column, the other the varchar column.
    run("set", "explorer_docs", "1", "body", "<x>edited</x>");
    run("set", "explorer_docs", "1", "title", "renamed");
    assertEquals("<x>edited</x>", body(2));
    assertEquals("renamed", query("SELECT title FROM explorer_docs WHERE id = 2"));
  }

  @Test
  public void retriesXmlWithXmlParseAfterTheDefaultUpdateFails() throws Exception {
    PostgresSession session = session();
    try (Statement s = session.getJdbcConnection().createStatement()) {
      // A generic updatable JdbcRecordSet over the same table fails to write the string into the
      // xml column, with SQLSTATE 42804, a datatype mismatch.
      JdbcRecordSet plain = new JdbcRecordSet(s.executeQuery("SELECT * FROM explorer_docs ORDER BY 1"), session,
          null, ResultSetMode.UPDATABLE, null, 0);
      plain.updateValueAt("<x/>", 0, 3);
      fail("The default update sends xml as character data");
    } catch (SQLException e) {
      assertEquals("42804", e.getSQLState());
    }
    // The table model from openTable stores the same string where the plain record set failed.
    DBTableModel model = session.openTable("public", "explorer_docs");
    model.setValueAt("<x/>", 0, 3);
    assertEquals("<x/>", body(1));
    // A fragment fails even there: the model keeps <x/>, the table is unchanged, and the failure
    // goes to the error sink instead of being thrown.
    model.setValueAt("a<b/>", 0, 3);
    assertEquals("<x/>", model.getValueAt(0, 3));
    assertEquals("<x/>", body(1));
    assertTrue(errors.get(0).contains("invalid XML document"));
    session.close();
  }

  @Test
  public void insertsRowHoldingXmlAndRefusesFragment() throws Exception {
    // Inserted values follow column order: id, title, body.
    assertEquals("Inserted.\n", run("insert", "explorer_docs", "3", "third", "<r><c>new</c></r>"));
    assertEquals("<r><c>new</c></r>", body(3));
    try {
      // Here the SQLException escapes run instead of being printed; 2200M is the SQLSTATE for an
      // invalid XML document.
      run("insert", "explorer_docs", "4", "fourth", "oops<a/>");
      fail("A fragment is no document");
    } catch (SQLException e) {
      assertEquals("2200M", e.getSQLState());
    }
    // Only the row with id 3 was added, making three rows.
    assertEquals("3", query("SELECT count(*) FROM explorer_docs"));
  }

  @Test
  public void nxdPostgresSessionLoadsFileSetsCellAndInsertsThroughTheSameFramework() throws Exception {
    File note = file("note", "<n>old</n>".getBytes(StandardCharsets.UTF_8));
    // The nxd session takes a SessionContext in place of ConnectionProperties, with the same
    // dialogs and error sink.
    ro.dalvetec.db.nxd.postgres.PostgresSession session = new ro.dalvetec.db.nxd.postgres.PostgresSession(
        info, new SessionContext(new CommandLineDialogs(Arrays.asList(note.getPath())), errors::add));
    DBTableModel model = session.openTable(null, "explorer_docs");
    // The dialog's answer is the file path; its content is written straight to row 0, id 1.
    assertTrue(((ro.dalvetec.db.nxd.postgres.PostgresTable) model).loadXmlFile(0, 3));
    assertEquals("<n>old</n>", body(1));
    model.setValueAt("<y/>", 1, 3);
    assertEquals("<y/>", body(2));
    // The last row is the pending one; id and body are set before insertRow adds it as id 5.
    int pending = model.getRowCount() - 1;
    model.setValueAt("5", pending, 1);
    model.setValueAt("<z/>", pending, 3);
    model.insertRow();
    assertEquals("<z/>", body(5));
    // None of the three writes may have reported an error.
    assertFalse(errors.toString(), !errors.isEmpty());
    session.close();
  }
}
