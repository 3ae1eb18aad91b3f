package ro.dalvetec.db.nxd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.TransformerException;

import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DatabaseTableModel;
import ro.dalvetec.db.ModelParams;
import ro.dalvetec.db.XmlModelException;
import ro.dalvetec.db.c.o;
import ro.dalvetec.db.c.p;
import ro.dalvetec.db.dialogs.DialogsProvider;
import ro.dalvetec.db.model.DatabaseNode;
import ro.dalvetec.db.model.TableModel;
import ro.dalvetec.db.nxd.c.d;
import ro.dalvetec.db.nxd.query.XQueryResult;
import ro.dalvetec.i18n.MessageBundle;
import ro.dalvetec.transform.xquery.XQueryContext;

/**
 * The Oracle XML DB session ({@link ro.dalvetec.db.xmldb.oracle.OracleSession}, an {@link XmlSession}) under the
 * names the obfuscated sessions use: <code>x()</code> creates the tree's root,
 * <code>gb</code> a table's model, <code>hb</code> runs a query into one, <code>db</code> reports warnings;
 * <code>xb</code> and <code>rc</code> are the connection, <code>zb</code> the messages.
 */
public abstract class u extends ro.dalvetec.db.xmldb.oracle.OracleSession {

  protected static final MessageBundle zb = messages;

  protected final Object xb;

  protected final Connection rc;

  public u(DBConnectionInfo info, DialogsProvider dialogs) {
    super(info, dialogs);
    xb = rawConnection;
    rc = jdbcConnection;
  }

  protected abstract o x();

  @Override
  protected DatabaseNode createSqlFactory() {
    return (DatabaseNode) x();
  }

  public abstract d evaluateXQueryAsResultSet(String query, String contextName, HashMap params,
      InputStream contextStream, String contextUrl, boolean containsUpdate, ro.dalvetec.f.b.u context)
      throws TransformerException;

  @Override
  public XQueryResult evaluateXQueryAsResultSet(String query, String contextName, HashMap params,
      InputStream contextStream, String contextUrl, boolean containsUpdate, XQueryContext context)
      throws TransformerException {
    return evaluateXQueryAsResultSet(query, contextName, params, contextStream, contextUrl, containsUpdate,
        (ro.dalvetec.f.b.u) null);
  }

  /**
   * @return The registered XML schemas ({@link l}).
   */
  public abstract List getXmlSchemaComponents() throws SQLException;

  public InputStream getInputStream(r path) throws IOException {
    return super.getInputStream((ResourcePath) path);
  }

  @Override
  public InputStream getInputStream(ResourcePath path) throws IOException {
    return getInputStream(r.of(path));
  }

  public OutputStream getOutputStream(r path) throws IOException {
    return super.getOutputStream((ResourcePath) path);
  }

  @Override
  public OutputStream getOutputStream(ResourcePath path) throws IOException {
    return getOutputStream(r.of(path));
  }

  public URL createResourceURL(r path) throws MalformedURLException {
    return super.createResourceURL((ResourcePath) path);
  }

  @Override
  public URL createResourceURL(ResourcePath path) throws MalformedURLException {
    return createResourceURL(r.of(path));
  }

  protected abstract DatabaseTableModel gb(String sql, String xpath, ModelParams params, String[] types, List xmlColumns)
      throws SQLException, XmlModelException;

  @Override
  protected DatabaseTableModel createXmlTableModel(String sql, String label, ModelParams params, String[] types,
      List xmlColumnIndexes) throws SQLException, XmlModelException {
    return gb(sql, label, params, types, xmlColumnIndexes);
  }

  /**
   * Runs a query into a table's model.
   */
  protected DatabaseTableModel hb(String sql, String xpath, ModelParams params, String[] types, List xmlColumns)
      throws SQLException, XmlModelException {
    return createTableModelFromQuery(sql, xpath, params, types, xmlColumns);
  }

  public abstract DatabaseTableModel createSQLTableModel(p model) throws SQLException;

  @Override
  public DatabaseTableModel createSQLTableModel(TableModel model) throws SQLException {
    return (DatabaseTableModel) createSQLTableModel(model instanceof p ? (p) model
        : new ro.dalvetec.db.nxd.oracle.e(this, model.getCatalogName(), model.getSchemaName(),
            model.getTableName()));
  }

  @Override
  public void checkRawConnection(Object connection) throws ro.dalvetec.db.model.DatabaseException {
    try {
      super.checkRawConnection(connection);
    } catch (ro.dalvetec.db.model.DatabaseException e) {
      throw new ro.dalvetec.db.model.DatabaseException((SQLException) e.getCause(), null);
    }
  }

  /**
   * Reports a statement's warnings.
   */
  public void db(SQLWarning warning) {
    handleWarnings(warning);
  }
}
