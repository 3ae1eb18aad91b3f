/*
 * Gives an Oracle XML DB session that reads Clob values as UTF-8 bytes and runs XQuery by wrapping
 * it in an XMLQUERY select over DUAL. It lists registered XML schemas from SYS.ALL_XML_SCHEMAS and
 * opens input streams for paths whose first segment is "SCHEMA" or "RESOURCE", handing other paths
 * to the superclass. Writes to "RESOURCE" paths collect in a ByteArrayOutputStream and reach the
 * database only when the stream is closed, through an UPDATE of RESOURCE_VIEW. Table models are
 * built by trying up to three query forms in turn. The built-in XQuery function provider is
 * created on first request and then reused.
 */
package ro.dalvetec.db.xmldb.oracle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.TransformerException;

import oracle.sql.CLOB;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xerces.impl.dv.util.HexBin;

import ro.dalvetec.annotations.obfuscate.SkipLevel;
import ro.dalvetec.annotations.obfuscate.SkipObfuscate;
import ro.dalvetec.basic.io.BreakableOutputStream;
import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.SqlExecutor;
import ro.dalvetec.db.DatabaseTableModel;
import ro.dalvetec.db.ModelParams;
import ro.dalvetec.db.XmlModelException;
import ro.dalvetec.db.PathUtils;
import ro.dalvetec.db.core.ErrorMessage;
import ro.dalvetec.db.dialogs.DialogsProvider;
import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.db.model.DatabaseNode;
import ro.dalvetec.db.model.TableModel;
import ro.dalvetec.db.nxd.ResourcePath;
import ro.dalvetec.db.nxd.XmlSchemaComponent;
import ro.dalvetec.db.nxd.XmlSession;
import ro.dalvetec.db.nxd.query.XQueryResult;
import ro.dalvetec.db.nxd.query.XQueryResultBase;
import ro.dalvetec.exml.editor.xmleditor.prettyprint.PrettyPrintUtil;
import ro.dalvetec.transform.xquery.XQueryContext;

@SkipObfuscate(classes = SkipLevel.NOT_SPECIFIED, fields = SkipLevel.NOT_SPECIFIED, methods = SkipLevel.PUBLIC)
public class OracleSession extends XmlSession  {

  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(OracleSession.class.getName());

  /**
   * Built in function descriptions.
   */
  private OracleXQueryFunctions builtInFunctionProvider = null;
  
  /**
   * Constructor Session
   * 
   * @param info Connection info object
   * @param dialogsProvider The dialog provider.
   */
  public OracleSession(DBConnectionInfo info,
      DialogsProvider dialogsProvider) {
    super(info, dialogsProvider);
  }

  /**
   * The session's node tree is rooted at an XmlDbRootNode bound to this session, built with an
   * empty string as its second argument.
   */
  protected DatabaseNode createSqlFactory() {
    return new XmlDbRootNode(this, "");
  }

  @Override
  public byte[] getBytes(Object src) throws IOException {
    // A Clob is read fully as characters and re-encoded as UTF-8, so its bytes are UTF-8 whatever
    // the database charset; any other source goes to the superclass. A read failure becomes an
    // IOException that keeps only the message.
    if (src instanceof Clob) {
      Clob clob = (Clob) src;
      try {
        return IOUtil.read(clob.getCharacterStream()).toString().getBytes("UTF8");
      } catch (SQLException ex) {
        throw new IOException(ex.getMessage());
      }
    }
    return super.getBytes(src);
  }
  
  public XQueryResult evaluateXQueryAsResultSet(final String xquery,
      String dummyTable, HashMap parameters, InputStream context,
      String dummyQuery, boolean isUpdate, XQueryContext xQueryContext) throws TransformerException {
    try {
      checkRawConnection(this.rawConnection);
      if(logger.isDebugEnabled()) {
        logger.debug("XQuery to execute: " + xquery);
      }

      // Single quotes are doubled so the XQuery text can sit inside the SQL string literal, e.g.
      // the text 'a' becomes ''a''. getClobVal turns the result into one CLOB column, and no bind
      // parameters are passed.
      final ResultSet rs =SqlExecutor.executeQuery("SELECT XMLQUERY('"+xquery.replace("'", "''")+"' returning content).getClobVal() FROM DUAL",this, new String[0], dummyTable).execute();

      // Rows are read lazily through XQueryResultBase, taking column 1 of each row as text; a null
      // CLOB reads as an empty string, and a read IOException is rethrown as SQLException.
      if(rs.getMetaData().getColumnCount() > 0){
        return new XQueryResultBase(rs){
          public String readValue(ResultSet resultSet) throws SQLException {           
            Clob clb = (Clob) resultSet.getObject(1);
            if(clb != null){
              Reader is = clb.getCharacterStream();
              try {
                return IOUtil.read(is).toString();
              } catch (IOException e) {
                throw new SQLException(e.getMessage());
              }
            } else {
              return "";
            }
          }
        };
      } else {
        // When the result has no columns, the statement's warnings go to handleWarnings and null
        // is returned, so callers must check for null.
        logger.warn("Empty result set. No columns ");
        handleWarnings(rs.getStatement().getWarnings());
        return null;
      }
    } catch (SQLException e) {
      // SQL, database and model failures are all wrapped in TransformerException, so callers of
      // the XQuery path handle a single exception type.
      throw new TransformerException(e);
    } catch (DatabaseException e) {
      throw new TransformerException(e);
    } catch (XmlModelException e) {
      throw new TransformerException(e);
    }
  }

  /**
   * Builds one XmlSchemaComponent per row, holding only the schema URL and the local flag; every
   * other field is null. LOCAL counts as local only for "YES" in any case, so "NO" or null gives
   * false. No rows gives an empty list.
   */
  public List getXmlSchemaComponents() throws SQLException {
    List components = new ArrayList();
    XmlSchemaComponent justAdded = null;
    
    try (Statement st = this.jdbcConnection.createStatement()) {
      try (ResultSet rs = st.executeQuery("SELECT SYS.ALL_XML_SCHEMAS.LOCAL, SYS.ALL_XML_SCHEMAS.SCHEMA_URL FROM SYS.ALL_XML_SCHEMAS")) {
        while (rs.next()) {
          boolean isLocal = "YES".equalsIgnoreCase(rs.getString(1));
          
          justAdded = new XmlSchemaComponent(rs.getString(2), null,
              null, null,
              null, null,
              isLocal, null);
          components.add(justAdded);
        }
      } 
    }
    
    return components;
  }
  
  static InputStream readResourceStream(Connection connection, ResourcePath dbResPath) throws SQLException {
    String path = dbResPath.getResourcePath();
    // Drops everything before the first '/', e.g. "abc/home/a.xml" becomes "/home/a.xml"; the path
    // must contain a '/' for this substring to be valid.
    path = path.substring(path.indexOf('/'));
    // Stays empty when the matched row has a null CLOB, so callers get an empty stream and not an
    // error.
    InputStream schemaIS = new ByteArrayInputStream(new byte[0]);
    try (PreparedStatement st = connection.prepareStatement(
        "SELECT extract(res,'/Resource/Contents/*').getClobVal() FROM RESOURCE_VIEW P WHERE equals_path(res,?)> 0 ")) {
      st.setString(1, path);
      try (ResultSet rs = st.executeQuery()) {
        if (rs.next()) {
          Clob clb = rs.getClob(1);
          if (clb != null) {
            Reader is = clb.getCharacterStream();
            try {
              String content = IOUtil.read(is).toString();
              // Binary resources come back as a binary element in the XDBResource namespace whose
              // text is hex; both the start tag and "</binary>" must be found for the hex branch
              // to apply.
              int binaryStartIndex = content.indexOf("<binary xmlns=\"http://xmlns.oracle.com/xdb/XDBResource.xsd\">");
              int binaryEndIndex = content.indexOf("</binary>");
              
              byte[] contentBytes = null;
              if (binaryStartIndex != -1 &&
                  binaryEndIndex != -1) {
                final String prefix = "<binary xmlns=\"http://xmlns.oracle.com/xdb/XDBResource.xsd\">";
                // The text between the end of the start tag and "</binary>" is hex-decoded, e.g.
                // "3C61" gives the two bytes 0x3C and 0x61.
                contentBytes = HexBin.decode(content.substring(binaryStartIndex + prefix.length(), binaryEndIndex));
                
                // HexBin.decode returns null for text that is not valid hex, such as an odd
                // length; the raw CLOB text is then used as UTF-8 bytes.
                if (contentBytes == null) {
                  contentBytes = content.getBytes(StandardCharsets.UTF_8);
                }
              } else {
                // Non-binary contents are XML and are pretty-printed before being encoded as
                // UTF-8.
                contentBytes = PrettyPrintUtil.format(content).getBytes(StandardCharsets.UTF_8);
              }
              
              schemaIS = new ByteArrayInputStream(contentBytes);
            } catch (IOException e) {
              throw new SQLException(e.getMessage(), e);
            }
          }
        } else {
          // A missing resource row is an error here, unlike readSchemaStream, which only logs and
          // returns an empty stream.
          logger.error("The resource requested should exist : " + path);
          throw new SQLException("Resource " + path + " does not exists.");
        }
      }
    }
    
    return schemaIS;
  }
  
  static InputStream readSchemaStream(final Connection connection, String schemaUrl, boolean isLocal) throws SQLException {
    InputStream schemaIS = new ByteArrayInputStream(new byte[0]);
    
    try (PreparedStatement st = connection.prepareStatement("SELECT x.SCHEMA.getClobVal() FROM SYS.ALL_XML_SCHEMAS x WHERE LOCAL=? and SCHEMA_URL=?")) {
      // The boolean is mapped to "YES" or "NO" to match the LOCAL column values that
      // getXmlSchemaComponents reads.
      st.setString(1, isLocal ? "YES" : "NO");
      st.setString(2, schemaUrl);
      try (ResultSet rs = st.executeQuery()) {
        if (rs.next()) {
          Clob clb = rs.getClob(1);
          if (clb != null) {
            Reader is = clb.getCharacterStream();
            try {
              String content = IOUtil.read(is).toString();
              // Schema text is passed through as UTF-8 without the pretty-printing applied to
              // resource contents.
              schemaIS = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
              throw new SQLException(e.getMessage(), e);
            }
          }
        } else {
          logger.error("The component should exist : " + schemaUrl);
        }
      }
    }
    
    return schemaIS;
  }
  
  @Override
  public InputStream getInputStream(ResourcePath resPath) throws IOException {
    // An empty segment list cannot be routed, so it fails at once; the first segment must be a
    // String.
    if (resPath.segments.isEmpty()) {
      throw new IOException("Invalid path to open:" + resPath.locator);
    } else {
      String parentSegment = (String) resPath.segments.get(0);
      if ("SCHEMA".equals(parentSegment)) {
        // The second segment says whether the schema is local: its string form is parsed, so only
        // "true" in any case gives true, and a null segment gives false. A SCHEMA path needs at
        // least two segments, and its locator is used as the schema URL.
        boolean isLocal = Boolean.parseBoolean(String.valueOf(resPath.segments.get(1)));
        String schemaUrl = resPath.locator;
        try {
          return OracleSession.readSchemaStream(jdbcConnection, schemaUrl, isLocal);
        } catch (SQLException e) {
          throw new IOException(e.getMessage(), e);
        }
      } else if ("RESOURCE".equals(parentSegment)) {
        try {
          return readResourceStream(jdbcConnection, resPath);
        } catch (SQLException e) {
          throw new IOException(e.getMessage(), e);
        }
      } else {
        return super.getInputStream(resPath);
      }
    }
  }
  
  protected DatabaseTableModel createXmlTableModel(String sql,
      String label, ModelParams params, String[] types, List xmlColumnIndexes)
      throws SQLException, XmlModelException {
    return new OracleTableModel(sql, this, label, params, getDBMessagePresenter(),
      types, xmlColumnIndexes);
  }

  /**
   * Tries three queries in order: the normal select with ROWID; on SQLException, the same select
   * without ROWID, which needs the model to be an XmlTableModel; then the text-editor select with
   * no XML column indexes. An XmlModelException from the first two tries, or from the third, ends
   * as a SQLException, and a SQLException from the third try propagates.
   */
  public DatabaseTableModel createSQLTableModel(
      TableModel model) throws SQLException {
    DatabaseTableModel result;
    try {
      try {
        // Java evaluates arguments left to right, so getXmlColumnIndexes is read after
        // buildSelectQuery has refilled it for this query.
        result = createTableModelFromQuery(model.buildSelectQuery(false, false), model.getXPathExpression(),
            new ModelParams(model.getCatalogName(), model.getSchemaName(), model.getTableName()),
            new String[0], model.getXmlColumnIndexes());
      } catch (SQLException e) {
        try {
          result = createTableModelFromQuery(((XmlTableModel)model).buildQueryWithoutRowId(), model.getXPathExpression(),
              new ModelParams(model.getCatalogName(), model.getSchemaName(), model.getTableName()),
              new String[0], model.getXmlColumnIndexes());
        } catch (SQLException e1) {
          if (logger.isDebugEnabled()) {
            logger.debug(e1, e1);
          }
          try {
            // Null indexes mean no column of this last-resort query is treated as XML.
            result = createTableModelFromQuery(model.buildSelectQuery(true, false), model.getXPathExpression(),
                new ModelParams(model.getCatalogName(), model.getSchemaName(), model.getTableName()),
                new String[0], null);
          } catch (XmlModelException e2) {
            throw new SQLException(e2.getMessage());
          }
        }
      }
    } catch (XmlModelException e) {
      logger.error("This should not occur, as we try to open a table that generates a SELECT statement.", new Exception());
      throw  new SQLException(e.getMessage());
    }

    return result;
  }

  public URL createResourceURL(ResourcePath resourcePath)
      throws MalformedURLException {
    try {
      // RESOURCE paths are turned into a URL from their database resource path; any other path
      // uses its locator.
      boolean isResourcePath = resourcePath.segments != null
          && !resourcePath.segments.isEmpty()
          && "RESOURCE".equals(resourcePath.segments.get(0));
      
      URL u = PathUtils.createUrl(getSessionInfo(),
          isResourcePath
              ? resourcePath.getResourcePath()
              : resourcePath.locator);
      if(logger.isDebugEnabled()) {
        logger.debug("Url created for resource: " + u.toString());
      }
      return u;
    } catch (MalformedURLException ex) {
      if(logger.isDebugEnabled()) {
        logger.debug("Malformed URL :", ex);
      }
      // A malformed URL is reported to the user with an ErrorMessage of code 2 and the method
      // returns null instead of throwing, so callers must check for null.
      presentMessage(new ErrorMessage(2,
              "Could not create a custom URL for locator "+resourcePath+" "+ex.getMessage(),
              null));
    }

    return null;
  }

  @Override
  public OutputStream getOutputStream(ResourcePath resPath) throws IOException {
    if (resPath.segments.isEmpty()) {
      throw new IOException("Invalid path to open:" + resPath.locator);
    } else {
      String parentSegment = (String) resPath.segments.get(0);
      // Only RESOURCE paths are written here; SCHEMA and other paths go to the superclass.
      if ("RESOURCE".equals(parentSegment)) {
        return new ResourceOutputStream(resPath);
      } else {
        return super.getOutputStream(resPath);
      }
    }
  }

  @Override
  public OracleXQueryFunctions getBuiltInFunctionProvider() {
    // Created on the first call and kept for the life of the session.
    if (builtInFunctionProvider == null) {
      builtInFunctionProvider = new OracleXQueryFunctions();
    }
    
    return builtInFunctionProvider;
  }
  
  /**
   * OutputStream for saving the Oracle XML XDB resources.
   */
  private class ResourceOutputStream extends BreakableOutputStream {
    
    /**
     * The Database path of the resource from the Oracle DB.
     */
    private final String resourcePath;
    
    /**
     * The locator of the resource
     */
    private final String locator;
    
    /**
     * Constructor.
     * 
     * @param resourcePath Resource path.
     */
    public ResourceOutputStream(ResourcePath resourcePath) {
      // close casts out back to ByteArrayOutputStream, so the buffer given here must stay one.
      super(new ByteArrayOutputStream());
      final String path = resourcePath.getResourcePath();
      // Same cut as readResourceStream, keeping the path from its first '/'.
      this.resourcePath = path.substring(path.indexOf('/'));
      this.locator = resourcePath.locator;
    }
    
    @Override
    public void close() throws IOException {
      // The charset and content type default to UTF-8 and text/xml when the resource row is not
      // found; the charset also when the row names none.
      try {
        String charSet = "UTF-8";
        String resourceType = "text/xml";
        // Get the charset and the content type.
        try (PreparedStatement st = getJdbcConnection().prepareStatement("select extractValue(res,'/Resource/CharacterSet'), extractValue(res,'/Resource/ContentType') from resource_view p where equals_path(res,?) > 0 ")) {
          st.setString(1, resourcePath);
          try (ResultSet rs = st.executeQuery()) {
            if (rs.next()) {
              // A null charset keeps the UTF-8 default, but the content type is taken as it is, so
              // a null type leads to the XML branch below.
              charSet = rs.getString(1) != null ? rs.getString(1) : charSet;
              resourceType = rs.getString(2);
            }
          }
        }

        // Binary resources replace the hex text node of the binary element; all others replace the
        // child element of Contents.
        final String xpath = "application/octet-stream".equals(resourceType)
            ? "/Resource/Contents/binary/text()"
            : "/Resource/Contents/*";

        CLOB tempClob = null;
        // The XPath is one of two fixed strings, so it is joined into the SQL while the content
        // and path are bound; the namespace mapping lets the XPath match XDBResource elements.
        try (PreparedStatement st = getJdbcConnection().prepareStatement("UPDATE RESOURCE_VIEW SET res=updateXML(res,'" + xpath + "',?,'xmlns=\"http://xmlns.oracle.com/xdb/XDBResource.xsd\"') WHERE equals_path(res,?)>0")) {
          // A temporary session-scoped CLOB holds the new contents so that they can be bound as
          // one parameter; it must be opened read/write before its writer is used.
          tempClob = CLOB.createTemporary(getJdbcConnection(), true, CLOB.DURATION_SESSION);
          tempClob.open(CLOB.MODE_READWRITE);
          Writer clobWriter = tempClob.getCharacterOutputStream();
          String contents;
          if ("application/octet-stream".equals(resourceType)) {
            // Hex encoding mirrors the decode in readResourceStream, so binary content written
            // here can be read back the same way.
            contents = HexBin.encode(((ByteArrayOutputStream) out).toByteArray());
          } else {
            // An unknown charset name makes this toString throw, which ends as the IOException
            // below.
            contents = ((ByteArrayOutputStream) out).toString(charSet);
          }

          clobWriter.write(contents);
          clobWriter.flush();
          clobWriter.close();

          st.setClob(1, tempClob);
          st.setString(2, resourcePath);
          boolean resultsetAvailable = st.execute();
          boolean updated = false;
          // An UPDATE gives no result set, so execute returns false and the update count shows
          // whether any row matched the path.
          if (!resultsetAvailable) {
            updated = st.getUpdateCount() > 0;
          }

          tempClob.close();

          if (!updated) {
            // No matched row means the resource is missing; the localized message names the
            // locator.
            throw new IOException(messages.getString("File_not_found") + ": " + locator);
          }
        } finally {
          // Freed whether or not the update succeeded.
          if (tempClob != null) {
            tempClob.freeTemporary();
          }
        }
      } catch (Throwable e) {
        if (logger.isDebugEnabled()) {
          logger.debug(e, e);
        }
        
        throw new IOException(e.getMessage(), e);
      } finally {
        // The underlying stream is closed whether or not the update succeeded.
        super.close();
      }
    }
  }
}
