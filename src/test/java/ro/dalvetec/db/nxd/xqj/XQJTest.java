/*
 * Drives XQuery jobs end to end. Most tests call run, which puts the XQJ settings file before the
 * given command arguments, runs DatabaseExplorer and returns all it printed as UTF-8 text. Queries
 * and context documents are written to temporary files by file and passed by path, with a leading
 * '@' marking the context document. One test builds an XQJSession by hand and replaces its data
 * source with a recording proxy, to check that the connections opened by failing queries end up
 * closed.
 */
package ro.dalvetec.db.nxd.xqj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.TransformerException;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQDataSource;

import org.junit.Test;

import ro.dalvetec.db.CommandLineDialogs;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DatabaseExplorer;
import ro.dalvetec.db.core.DBSourceDriverInfo;
import ro.dalvetec.db.factory.ConnectionFactory;
import ro.dalvetec.util.ClassLoaderProvider;

/**
 * The XQJ jobs through the start, on Saxon's XQJ driver.
 */
public class XQJTest {

  /**
   * The settings path always comes first, so callers pass only the command and its operands; the
   * stream flushes automatically and encodes as UTF-8, matching the decoding on return.
   */
  private static String run(String... args) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    List<String> all = new ArrayList<>(Arrays.asList("settings/xqj.properties"));
    all.addAll(Arrays.asList(args));
    new DatabaseExplorer(new PrintStream(out, true, "UTF-8")).run(all.toArray(new String[0]));
    return out.toString("UTF-8");
  }

  /**
   * Each call makes a new temporary file, written as UTF-8 and deleted when the JVM exits, and
   * returns its path for use as a command argument.
   */
  private static String file(String content) throws Exception {
    File file = File.createTempFile("xqj", ".xq");
    file.deleteOnExit();
    Files.writeString(file.toPath(), content);
    return file.getPath();
  }

  @Test
  public void loadsTheDriverNamedInTheSettingsAndSetsItsProperties() throws Exception {
    // stripWhitespace must appear as a whole output line. In the query below, a has five children
    // when whitespace is kept (space, b, space, c, space); with it stripped only b and c remain,
    // so count gives 2.
    assertTrue(run("properties").contains("stripWhitespace\n"));
    // The settings strip whitespace: the document's text nodes between elements are gone.
    assertEquals("2\n", run("query", file("count(/a/node())"), "@" + file("<a> <b/> <c/> </a>")));
  }

  @Test
  public void runsQueryWithExternalParametersAndContextDocument() throws Exception {
    // One plain and one namespaced external variable: p=hello binds $p, {urn:x}q=nsval binds $x:q
    // by namespace URI in braces, and unused=1 names no declared variable yet causes no error.
    String query = file("declare namespace x = 'urn:x'; declare variable $p external; declare variable $x:q external;"
        + " count(//i), $p, $x:q, /a/i[2]");
    // Each result item prints on its own line: count(//i) gives 2, then the two bound strings,
    // then the second i element serialized with double-quoted attributes.
    assertEquals("2\nhello\nnsval\n<i n=\"2\"/>\n",
        run("query", query, "p=hello", "{urn:x}q=nsval", "unused=1", "@" + file("<a><i n='1'/><i n='2'/></a>")));
  }

  @Test
  public void reportsErrorsWithThePositionTheMessageGives() throws Exception {
    // When the error message itself names a line and column, the report prefix repeats that
    // position; division by zero carries none, so it gets a bare Error prefix.
    assertEquals("Error at line 3, column 26: failed at line 3, column 26.\n",
        run("query", file("error(QName('', 'E'), 'failed at line 3, column 26.')")));
    assertEquals("Error: Integer division by zero\n", run("query", file("1 idiv 0")));
  }

  @Test
  public void closesTheConnectionOfAFailedQuery() throws Exception {
    // The session is built from the same settings file, with dialogs holding no answers and an
    // error sink that discards every message.
    Properties settings = new Properties();
    try (FileReader reader = new FileReader("settings/xqj.properties")) {
      settings.load(reader);
    }
    XQJSession session = new XQJSession(new DBConnectionInfo(settings),
        new ConnectionFactory(new CommandLineDialogs(List.of()), m -> { }));
    // The comma-separated libraries list feeds both the class loader request and the driver info.
    List<String> libraries = Arrays.asList(settings.getProperty("libraries").split(","));
    // The data source must be initialized here, before the field below is read and wrapped.
    session.initializeDataSource(ClassLoaderProvider.getInstance().requestClassLoader(getClass().getClassLoader(), libraries, 0),
        new DBSourceDriverInfo(settings.getProperty("driver"), libraries));
    // The driver's data source, its connections recorded as they are opened.
    Field field = XQJSession.class.getDeclaredField("xqDataSource");
    field.setAccessible(true);
    XQDataSource source = (XQDataSource) field.get(session);
    List<XQConnection> opened = new ArrayList<>();
    // The proxy forwards every XQDataSource call to the real source and records each XQConnection
    // it returns, so the test sees the connections the session opens.
    field.set(session, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {XQDataSource.class},
        (proxy, method, args) -> {
          Object result = method.invoke(source, args);
          if (result instanceof XQConnection connection) {
            opened.add(connection);
          }
          return result;
        }));
    // Failing to compile, and failing in the first item.
    for (String query : List.of("1 +", "for $i in 1 to 2 return error(QName('', 'E'), 'failed')")) {
      // Each call gets an empty parameter map and null or false for the remaining options, and
      // must throw TransformerException.
      assertThrows(TransformerException.class, () -> session.evaluateXQueryAsResultSet(query, "file:/q.xq",
          new HashMap<>(), null, null, false, null));
    }
    // One connection per query, two in all, and both closed although neither evaluation returned a
    // result set.
    assertEquals(2, opened.size());
    assertTrue(opened.get(0).isClosed() && opened.get(1).isClosed());
  }

  @Test
  public void validatesQueries() throws Exception {
    assertEquals("Valid.\n", run("validate", file("1 + 1")));
    // A query that ends after a trailing + is not reported as valid; the parser's message is
    // checked only for its Unexpected token part.
    assertTrue(run("validate", file("for $i in (1,2)\nreturn $i +")).contains("Unexpected token"));
  }

  @Test
  public void showsAnEmptyTree() throws Exception {
    // Without a path operand the tree command prints nothing.
    assertEquals("", run("tree"));
  }
}
