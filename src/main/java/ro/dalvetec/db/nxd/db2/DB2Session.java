package ro.dalvetec.db.nxd.db2;

import com.ibm.db2.jcc.DB2Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.annotations.obfuscate.SkipLevel;
import ro.dalvetec.annotations.obfuscate.SkipObfuscate;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DBException;
import ro.dalvetec.db.DBTableModel;
import ro.dalvetec.db.DBUtil;
import ro.dalvetec.db.QueryHandler;
import ro.dalvetec.db.SQLOptions;
import ro.dalvetec.db.components.ComponentProcessor;
import ro.dalvetec.db.nodes.AbstractCatalogNode;
import ro.dalvetec.db.nodes.NodeException;
import ro.dalvetec.db.nxd.BuiltInFunctionProvider;
import ro.dalvetec.db.nxd.DBFileName;
import ro.dalvetec.db.nxd.NxdSession;
import ro.dalvetec.db.nxd.XmlSchemaComponent;
import ro.dalvetec.db.nxd.XmlSchemaInfo;
import ro.dalvetec.db.nxd.results.ResultSetXQueryResult;
import ro.dalvetec.db.nxd.results.XQueryResult;
import ro.dalvetec.exml.editor.xmleditor.prettyprint.PrettyPrintException;
import ro.dalvetec.exml.editor.xmleditor.prettyprint.PrettyPrinter;
import ro.dalvetec.feedback.messages.MessageReceiver;

/**
 * Native XML session for the DB2 RDBMS.
 *
 */
@SkipObfuscate(classes= SkipLevel.NOT_SPECIFIED, fields=SkipLevel.NOT_SPECIFIED, methods= SkipLevel.PUBLIC)
public class DB2Session extends NxdSession {

  /** Logger for logging. */
  private static final Logger LOG = LogManager.getLogger(DB2Session.class.getName());

  /** DB specific function provider. */
  private DB2BuiltInFunctionProvider builtInFunctionProvider = null;

  /**
   * Ctr.
   *
   * @param connectionInfo Connection info.
   * @param connectionProperties The connection properties.
   */
  public DB2Session(DBConnectionInfo connectionInfo, ComponentProcessor connectionProperties) {
    super(connectionInfo, connectionProperties);
  }

  /**
   * {@inheritDoc}
   * @see ro.dalvetec.db.nxd.NxdSession#createCatalogNode()
   */
  @Override
  protected AbstractCatalogNode createCatalogNode() {
    return new CatalogNode(this, "");
  }

  /**
   * {@inheritDoc}
   * @see ro.dalvetec.db.nxd.NxdSession#getBytes(java.lang.Object)
   */
  @Override
  public byte[] getBytes(Object columnObj) throws IOException {
    // Both DB2 branches turn the XML into UTF-16 bytes so the pretty printer below can decode them
    // with the same charset; any other column type goes to the superclass unformatted.
    byte[] xmlBytes = null;
    if (columnObj instanceof DB2Xml) {
      try {
        xmlBytes = ((DB2Xml)columnObj).getDB2String().getBytes(StandardCharsets.UTF_16);
      } catch (SQLException ex) {
        throw new IOException(ex.getMessage(), ex);
      }
    } else if (columnObj instanceof DB2XmlData) {
      xmlBytes = ((DB2XmlData)columnObj).getBytes();
    } else {
      return super.getBytes(columnObj);
    }

    // Formatting is best effort: when the pretty printer fails the error is logged at info level
    // and the unformatted UTF-16 bytes are returned.
    try {
      return PrettyPrinter.format(new StringReader(new String(xmlBytes, StandardCharsets.UTF_16)), null).getBytes(StandardCharsets.UTF_16);
    } catch (PrettyPrintException pppe) {
      LOG.info(pppe, pppe);
    }
    return xmlBytes;
  }

  /**
   * Transform a XPath query into a real XQuery.
   *
   * @param xpathQuery The XPath query. Never <code>null</code>.
   *
   * @return The XQuery query.
   */
  String toXQuery(String xpathQuery) {
    // The first white space (a space, tab or newline) splits the words.
    String res = xpathQuery.trim();
    int idx = res.replaceAll("\\s", " ").indexOf(' ');
    if(idx != -1){
      String firstWord = res.substring(0, idx);
      String remained  = res.substring(idx + 1);
      //Check for start with xquery 1.0 syntax
      if(firstWord.equalsIgnoreCase("XQUERY")){
        String versionWord = "";
        idx = remained.indexOf(' ');
        if(idx != -1){
          versionWord = remained.substring(0, idx);
        }
        // When nothing follows "version", versionWord stays empty, so "XQUERY foo" is returned
        // unchanged.
        if(!versionWord.equals("version")){
          return res;
        } else {
          return "XQUERY " + res;
        }
      }
    }
    // Plain paths and one-word queries always get the prefix, for example "/a/b" becomes "XQUERY
    // /a/b".
    return "XQUERY " + res;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public XQueryResult evaluateXQueryAsResultSet(String xquery, String context,
      HashMap externalVariables, InputStream xqueryInput, String xqueryBaseURI, boolean discoverExternalVariables,
      MessageReceiver dbMessageReceiver)
      throws TransformerException {

    try {
      checkRawConnection(rawConnection);

      //Execute query and create a CachedRowSet.
      String db2Query = toXQuery(xquery);
      if(LOG.isDebugEnabled()) {
        LOG.debug("XQuery to execute: " + db2Query);
      }

      String[] preparedValues = new String[0];
      if(externalVariables != null) {
        // Values are bound by position in the map's iteration order; the keys are never used, so
        // the order the map gives must match the order of the markers in the query.
        preparedValues = (String[]) externalVariables.values().toArray(new String[0]);
      }

      ResultSet resultSet = QueryHandler.execute(db2Query, this, preparedValues, null).getResultSet();
      ResultSetMetaData resultMetaData = resultSet.getMetaData();
      // Only a first column reported as XML with JDBC type SQLXML (OTHER with older drivers) is
      // accepted; every other shape of result is rejected with the column count and type name.
      if(resultMetaData.getColumnCount() > 0){
        //Check the type of the first column
        int columnType = resultMetaData.getColumnType(1);
        String columnTypeName = resultMetaData.getColumnTypeName(1);
        if(LOG.isDebugEnabled()) {
          LOG.debug("Column Type: " + columnType + " Name " + columnTypeName);
        }
        if("XML".equals(columnTypeName) && (columnType == Types.SQLXML || columnType == Types.OTHER)){
          return new ResultSetXQueryResult(resultSet) {
            @Override
            public String getItemValue(ResultSet rs) throws SQLException {
              // Each item is read from column 1 as a DB2Xml, which is safe only because the type
              // check above has run.
              DB2Xml xml = (DB2Xml)rs.getObject(1);
              return xml.getDB2String();
            }
          };
        } else {
          TransformerException invalid = new TransformerException("Invalid XQuery result: java.sql.ResultSet columns:" +
              resultMetaData.getColumnCount() + " 1:" + columnTypeName);
          resultSet.getStatement().close();
          throw invalid;
        }
      } else {
        // A result with no columns is not an error: the statement warnings are logged and null is
        // returned, so callers must handle a null result.
        LOG.warn("Empty result set. No columns ");
        logWarnings(resultSet.getStatement().getWarnings());
        resultSet.getStatement().close();
      }
    } catch (SQLException ex) {
      throw new TransformerException(ex);
    } catch (NodeException ex) {
      throw new TransformerException(ex);
    } catch (DBException ex) {
      throw new TransformerException(ex);
    }

    return null;
  }

  /**
   * Get list of xml schemas available in the db.
   *
   * @param repository The repository (object schema) to filter on, or <code>null</code> for all.
   *
   * @return List of xml schemas available in the db.
   *
   * @throws SQLException SQL Exception.
   */
  public List getXmlSchemas(String repository) throws SQLException {
    /*
       DRTCSXSRA-----------------------
        OBJECTID            B 16
        OBJECTSCHEMA        V 128
        OBJECTNAME          V 128
        OBJECTTYPE          C 1
        * SINGLE COMPONENT  Y 1
        FORMAT              C 1
        VALIDATIONTYPE      C 1
        RETAINTYPE          C 1
        TARGETNAMESPACE     V 4000
        XMLSCHEMA           B 250M
        SCHEMALOCATION      V 4000
        DEFINEDSCHEMALOC    V 4000
        PART                Y 7
        VALIDATIONOPT       C 1
        OWNER               V 128
        CREATETIME          S 10
    */
    StringBuilder query = new StringBuilder()
    .append("SELECT objectid, objectschema, objectname, targetnamespace, schemalocation")
    .append(" FROM syscat.xsrobjects ")
    .append("WHERE objecttype='S' ");
    // Schemas filter from a specific repository.
    if(repository != null) {
      // The repository is bound as a parameter. When it is null the filter is left out and schemas
      // from every repository are listed.
      query.append(" and objectschema=?");
    }
    query.append(" order by objectname");
    List res = new ArrayList();

    // The column order in the SELECT must match the order of the XmlSchemaInfo constructor
    // arguments: id, schema, name, namespace, location.
    try (PreparedStatement schemaStatement = connection.prepareStatement(query.toString())) {
      if(repository != null) {
        schemaStatement.setString(1, repository);
      }
      try (ResultSet resultSet = schemaStatement.executeQuery()) {
        while (resultSet.next()) {
          res.add(new XmlSchemaInfo(resultSet.getString(1),resultSet.getString(2),
              resultSet.getString(3),resultSet.getString(4),resultSet.getString(5)));
        }
      }
    }

    return res;
  }

  /**
   * Fetch the list of xml schema's components.
   *
   * @param objectId The objectId.
   * @return The list of the objectId's components.
   * @throws SQLException
   */
  public List getXmlSchemaComponents(String objectId) throws SQLException {
    List<XmlSchemaComponent> res = new ArrayList<XmlSchemaComponent>();
    StringBuilder query = new StringBuilder()
    .append("SELECT comp.targetnamespace, comp.schemalocation, htype ")
    .append("FROM syscat.xsrobjectcomponents AS comp, syscat.xsrobjecthierarchies AS hier ")
    .append("WHERE comp.componentid = hier.componentid AND comp.objectid=?");
    try (PreparedStatement schemaStatement = connection.prepareStatement(query.toString())) {
      schemaStatement.setString(1, objectId);
      try (ResultSet resultSet = schemaStatement.executeQuery()) {
        while (resultSet.next()) {
          // The schema location is passed in two argument positions, and htype is passed last.
          res.add(new XmlSchemaComponent(resultSet.getString(1),resultSet.getString(2),
              resultSet.getString(2), resultSet.getString(3)));
        }
      }
    }

    return res;
  }

  /**
   * Retrieve the InputStream for a XSR sub schema component.
   *
   * @param objectSchema The associated objectSchema.
   * @param objectName The associated objectName.
   * @param schemaLocation The component's schemaLocation.
   * @return The InputStream representing the XSR component.
   * @throws SQLException
   */
  private InputStream getSchemaComponentStream( String objectSchema, String objectName, String schemaLocation) throws SQLException {
    // When no component matches, an empty stream is returned and only an error is logged, so
    // callers never get null.
    InputStream res = new ByteArrayInputStream(new byte[]{});
    StringBuilder query = new StringBuilder()
    .append("SELECT component ")
    .append("FROM syscat.xsrobjectcomponents ")
    .append("WHERE objectschema=? and objectname=? and schemalocation=?");
    try (PreparedStatement schemaStatement = connection.prepareStatement(query.toString())) {
      schemaStatement.setString(1, objectSchema);
      schemaStatement.setString(2, objectName);
      // The location is normalized before it is bound, so it compares the same way as the stored
      // schemalocation value; the normalized form also appears in the log message.
      schemaLocation = DBUtil.normalizeLocation(schemaLocation);
      schemaStatement.setString(3, schemaLocation);
      try (ResultSet resultSet = schemaStatement.executeQuery()) {
        if (resultSet.next()) {
          // The blob is read while the result set is open: a driver frees it when the cursor closes.
          res = new ByteArrayInputStream(resultSet.getBytes(1));
        } else {
          String message = objectSchema + '/' + objectName + '/' + schemaLocation;
          LOG.error("The component should exist : " + message);
        }
      }
    }

    return res;
  }

  /**
   * {@inheritDoc}
   * @see ro.dalvetec.db.nxd.NxdSession#getInputStream(ro.dalvetec.db.nxd.DBFileName)
   */
  @Override
  public InputStream getInputStream(DBFileName fileName) throws IOException {
    // File names whose first segment is "SCHEMA" are expected to hold the object schema and the
    // object name in segments 1 and 2; any other name is passed to the superclass.
    if ("SCHEMA".equals(fileName.segments.get(0))) {
      String schema = (String) fileName.segments.get(1);
      String name = (String) fileName.segments.get(2);
      try {
        return getSchemaComponentStream(schema, name, fileName.location);
      } catch (SQLException e) {
        throw new IOException(e.getMessage(), e);
      }
    }

    return super.getInputStream(fileName);
  }

  /**
   * {@inheritDoc}
   * @see ro.dalvetec.db.nxd.NxdSession#createTableModel(java.lang.String, java.lang.String, ro.dalvetec.db.SQLOptions, java.lang.String[], java.util.List)
   */
  protected DBTableModel createTableModel(String docName, String table,
      SQLOptions sqlOptions, String[] primaryKeys, List columns)
  throws SQLException, DBException {
    return new XmlSchemasTableModel(docName, this, table, sqlOptions,
        getDBMessagePresenter(), primaryKeys);
  }

  /**
   * {@inheritDoc}
   * @see ro.dalvetec.db.nxd.NxdSession#supportsXmlSchemas()
   */
  @Override
  protected boolean supportsXmlSchemas() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BuiltInFunctionProvider getBuiltInFunctionProvider() {
    // Created lazily the first time it is asked for and reused after that; nothing guards this
    // against concurrent first calls.
    if (builtInFunctionProvider == null) {
      builtInFunctionProvider = new DB2BuiltInFunctionProvider();
    }

    return builtInFunctionProvider;
  }
}
