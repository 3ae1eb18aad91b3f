/*
 * Checks the rules beneath the Oracle connector by calling OracleSession, XmlTableModel and the
 * repository nodes directly instead of the command line. Each test gets a new temporary directory
 * whose db file holds the database, a session built by the session helper, a byte buffer that
 * collects every message the session presents, and two tables in SCOTT: PO with an XMLTYPE column
 * and one row, and PLAIN with none. Assertions inspect the generated SQL, the values read back
 * through new table models, the captured messages and the exceptions thrown. The session's
 * connector is closed after each test.
 */
package ro.dalvetec.db.xmldb.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.TransformerException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ro.dalvetec.db.CommandLineDialogs;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DatabaseTableModel;
import ro.dalvetec.db.ModelParams;
import ro.dalvetec.db.core.ConnectionException;
import ro.dalvetec.db.nxd.ResourcePath;
import ro.dalvetec.db.nxd.XmlSchemaComponent;

/**
 * The rules the Oracle jobs rest on: the table queries, the row keys, the paths and URLs, and the errors.
 */
public class OracleRulesTest {

  private File dir;

  /**
   * Collects what the session presents; the update test checks that it stays empty.
   */
  private final ByteArrayOutputStream messages = new ByteArrayOutputStream();

  private OracleSession session;

  @Before
  public void newDatabase() throws Exception {
    dir = Files.createTempDirectory("oracle").toFile();
    dir.deleteOnExit();
    session = session("ro.dalvetec.stubs.oracle.OracleStandIn");
    // Each message is printed as one line to the buffer through an auto-flushing UTF-8 stream.
    session.setMessagePresenter(new PrintStream(messages, true, "UTF-8")::println);
    try (Statement s = session.getJdbcConnection().createStatement()) {
      // PO row 1 has the NAME one and the document <a/>; the tests index its columns from 1 after
      // a leading column 0.
      s.execute("CREATE TABLE SCOTT.PO (ID NUMBER PRIMARY KEY, NAME VARCHAR2(9), DOC XMLTYPE)");
      s.execute("INSERT INTO SCOTT.PO VALUES (1, 'one', '<a/>')");
      s.execute("CREATE TABLE SCOTT.PLAIN (ID NUMBER PRIMARY KEY, NAME VARCHAR2(9))");
    }
  }

  @After
  public void close() {
    session.closeConnector();
  }

  /**
   * The driver name is a parameter so a test can pass a class that does not exist. The URL always
   * points at the same db file, so every session in a test sees the same data, and the answers
   * feed the dialogs in order.
   */
  private OracleSession session(String driver, String... answers) {
    Properties settings = new Properties();
    settings.setProperty("driver", driver);
    settings.setProperty("url", "jdbc:oracle-standin:" + new File(dir, "db"));
    settings.setProperty("user", "scott");
    return new OracleSession(new DBConnectionInfo(settings), new CommandLineDialogs(Arrays.asList(answers)));
  }

  @Test
  public void tableQueriesReadXmlTypeColumnsAsClobsAfterTheRowId() {
    XmlTableModel po = new XmlTableModel(session, "", "SCOTT", "PO", null);
    // ROWID comes first, and the XMLTYPE column is read through the table alias x with
    // getClobVal().
    assertEquals("SELECT ROWID,\"ID\",\"NAME\",x.\"DOC\".getClobVal() FROM \"SCOTT\".\"PO\" x",
        po.buildSelectQuery(false, false));
    // Counting from 0 with ROWID at 0, DOC is column 3.
    assertEquals(Arrays.asList(3), po.getXmlColumnIndexes());
    assertEquals("SELECT \"ID\",\"NAME\",x.\"DOC\".getClobVal() FROM \"SCOTT\".\"PO\" x", po.buildQueryWithoutRowId());
    // The table query lists the plain columns, with no alias and no getClobVal().
    assertEquals("SELECT \"ID\",\"NAME\",\"DOC\" FROM \"SCOTT\".\"PO\"", po.getTableQuery());
    XmlTableModel plain = new XmlTableModel(session, "", "SCOTT", "PLAIN", null);
    // Without an XML column the select needs no alias.
    assertEquals("SELECT ROWID,\"ID\",\"NAME\" FROM \"SCOTT\".\"PLAIN\"", plain.buildSelectQuery(false, false));
    assertEquals(Arrays.asList(), plain.getXmlColumnIndexes());
  }

  @Test
  public void rowsAreUpdatedByRowIdOrElseByPrimaryKey() throws Exception {
    // With ROWID at column 0, column 2 is NAME; this update finds the row by its ROWID.
    DatabaseTableModel byRowId = session.createSQLTableModel(new XmlTableModel(session, "", "SCOTT", "PO", null));
    assertEquals(4, byRowId.getColumnCount());
    byRowId.setValueAt("uno", 0, 2);
    // This model's query has no ROWID, and the ModelParams name the schema and table, so the
    // update below has to find the row by its primary key.
    DatabaseTableModel byKey = session.createTableModelFromQuery("SELECT ID, NAME, DOC FROM SCOTT.PO", null,
        new ModelParams(null, "SCOTT", "PO"), new String[0], null);
    // The first model's write reached the table, since a new model reads it back.
    assertEquals("uno", byKey.getValueAt(0, 2));
    byKey.setValueAt("eins", 0, 2);
    assertEquals("eins", session.createSQLTableModel(new XmlTableModel(session, "", "SCOTT", "PO", null))
        .getValueAt(0, 2));
    // Neither update reported an error.
    assertEquals("", messages.toString());
  }

  @Test
  public void aRowInsertedWithoutXmlKeepsItsXmlTypeCellNull() throws Exception {
    DatabaseTableModel po = session.createSQLTableModel(new XmlTableModel(session, "", "SCOTT", "PO", null));
    // Row 1 follows the single stored row and is the pending row; DOC, column 3, is left unset
    // before the insert.
    po.setValueAt("2", 1, 1);
    po.setValueAt("two", 1, 2);
    po.insertRow();
    assertEquals(null, po.getValueAt(1, 3));
  }

  @Test
  public void readingAFoldersChildrenClosesItsQuery() throws Exception {
    List<Statement> statements = new ArrayList<>();
    // The anonymous subclass returns a dynamic proxy that forwards each call to the real session's
    // connection and records every Statement a call returns, so the test can check that each one
    // was closed.
    OracleSession counting = new OracleSession(session.getSessionInfo(), null) {
      @Override
      public Connection getJdbcConnection() {
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
            (proxy, method, args) -> {
              Object result = method.invoke(session.getJdbcConnection(), args);
              if (result instanceof Statement) {
                statements.add((Statement) result);
              }
              return result;
            });
      }
    };
    XmlDbCollection root = new XmlDbCollection(counting, "/");
    // Reading the root twice gives one child each time and creates exactly two statements, one per
    // read.
    assertEquals(1, root.getInternalList(false).size());
    assertEquals(1, root.getInternalList(false).size());
    assertEquals(2, statements.size());
    for (Statement statement : statements) {
      assertTrue(statement.isClosed());
    }
    counting.closeConnector();
  }

  @Test
  public void aViewWithoutRowIdsIsReadWithoutThem() throws Exception {
    try (Statement s = session.getJdbcConnection().createStatement()) {
      // The view has no ROWID, so the model reads it with a leading column, then NAME and DOC.
      s.execute("CREATE VIEW SCOTT.NAMES AS SELECT NAME, DOC FROM SCOTT.PO");
    }
    DatabaseTableModel view = session.createSQLTableModel(new XmlTableModel(session, "", "SCOTT", "NAMES", null));
    assertEquals(3, view.getColumnCount());
    assertEquals("one", view.getValueAt(0, 1));
    assertEquals("<a/>", view.getValueAt(0, 2));
  }

  @Test
  public void aFileLoadedIntoThePendingRowStaysInTheGrid() throws Exception {
    File file = new File(dir, "b.xml");
    Files.writeString(file.toPath(), "<b/>");
    // The dialog answer is the file path, so the import's file prompt picks b.xml.
    OracleSession loading = session("ro.dalvetec.stubs.oracle.OracleStandIn", file.getPath());
    OracleTableModel model = (OracleTableModel) loading.createSQLTableModel(
        new XmlTableModel(loading, "", "SCOTT", "PO", null));
    // Imports into row 1, the pending row, at DOC, column 3.
    assertTrue(model.importXmlFile(1, 3));
    assertEquals("<b/>", model.getValueAt(1, 3));
    // A new model counts two rows, the stored one and the pending one, so the loaded file was not
    // written to the table.
    assertEquals(1, loading.createSQLTableModel(new XmlTableModel(loading, "", "SCOTT", "PO", null)).getRowCount()
        - 1);
    loading.closeConnector();
  }

  @Test
  public void editorUrlsNameTheResourceOrSchemaTheyWereMadeFor() throws Exception {
    // The space in the path must survive the round trip through a resource URL.
    ResourcePath file = XmlDbResource.parseResourcePath("/public/a b/doc.xml");
    // The path comes back prefixed with RESOURCE, and its segments are the folders without the
    // file name.
    ResourcePath back = session.toResourcePath(session.createResourceURL(file));
    assertEquals("RESOURCE/public/a b/doc.xml", back.getResourcePath());
    assertEquals(Arrays.asList("RESOURCE", "public", "a b"), back.segments);
    // The schema URL has a space and a # in it; opening it must hand the opener the same URL as
    // the locator, with the type text/xsd.
    XmlSchemaNode schema = new XmlSchemaNode(session,
        new XmlSchemaComponent("http://e.com/a b#1.xsd", null, null, null, null, null, false, null));
    List<String> opened = new ArrayList<>();
    session.setUrlOpener((url, type) -> opened.add(session.toResourcePath(url).locator + " " + type));
    assertTrue(schema.getDoubleClickAction().perform());
    assertEquals(Arrays.asList("http://e.com/a b#1.xsd text/xsd"), opened);
  }

  @Test
  public void bothSchemaRepositoriesReadTheSchemasTheSessionLists() throws Exception {
    File xsd = new File(dir, "a.xsd");
    Files.writeString(xsd.toPath(), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'/>");
    // Registered with true, which the listing below shows as (Local).
    XmlSchemasRepository.registerSchema(session.getJdbcConnection(), "http://e.com/a.xsd", xsd.toURI().toString(),
        true);
    ro.dalvetec.db.xmlschema.oracle.XmlSchemasRepository second =
        new ro.dalvetec.db.xmlschema.oracle.XmlSchemasRepository(session);
    List<String> names = new ArrayList<>();
    List<String> opened = new ArrayList<>();
    // The opener reads the resource behind each URL as UTF-8 and records its text.
    session.setUrlOpener((url, type) -> opened.add(new String(session.getInputStream(session.toResourcePath(url))
        .readAllBytes(), StandardCharsets.UTF_8)));
    // Each node of the second repository opens on a double click, and the opened text must equal
    // the registered file.
    for (Object node : second.getInternalList(false)) {
      names.add(((ro.dalvetec.db.model.DatabaseNode) node).getName());
      assertEquals(Boolean.TRUE, ((ro.dalvetec.db.xmlschema.oracle.XmlSchemaComponent) node).getDoubleClickAction()
          .perform());
    }
    assertEquals(Arrays.asList("http://e.com/a.xsd (Local)"), names);
    assertEquals(Arrays.asList(Files.readString(xsd.toPath())), opened);
    // The repository in this package gives its first node the same name as the other repository.
    assertEquals(names.get(0), ((XmlSchemaNode) new XmlSchemasRepository(session).getInternalList(false).get(0))
        .getName());
  }

  @Test
  public void missingResourcesAndSchemasAreReported() throws Exception {
    try {
      // Reading a missing resource throws an IOException with this exact message.
      session.getInputStream(XmlDbResource.parseResourcePath("/public/none.xml"));
      fail();
    } catch (IOException e) {
      assertEquals("Resource /public/none.xml does not exists.", e.getMessage());
    }
    try {
      // Opening the stream does not fail; the failure can come from the write or the close, and
      // fail() is reached only if neither throws.
      OutputStream out = session.getOutputStream(XmlDbResource.parseResourcePath("/public/none.xml"));
      out.write("<a/>".getBytes(StandardCharsets.UTF_8));
      out.close();
      fail();
    } catch (IOException e) {
      assertEquals("File not found: /public/none.xml", e.getMessage());
    }
    // The schema path is built by hand for a URL that was never registered; reading it gives an
    // empty stream rather than an error.
    ResourcePath schema = new ResourcePath("SCHEMA/true/x");
    schema.segments = Arrays.asList("SCHEMA", "true");
    schema.locator = "http://e.com/none.xsd";
    assertEquals(0, session.getInputStream(schema).readAllBytes().length);
  }

  @Test
  public void aSessionThatCouldNotConnectSaysWhy() throws Exception {
    // The driver class does not exist, so the session never connects.
    OracleSession unconnected = session("no.such.Driver");
    try {
      unconnected.getInternalList(false);
      fail();
    } catch (ConnectionException e) {
      assertEquals("Not connected", e.getMessage());
    }
    try {
      // The XQuery call throws a TransformerException whose message names the missing driver, so
      // the cause of the failed connection reaches the caller.
      unconnected.evaluateXQueryAsResultSet("1", "q", null, null, null, false, null);
      fail();
    } catch (TransformerException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("no.such.Driver"));
    }
  }
}
