package ro.dalvetec.db.sqlserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.annotations.obfuscate.SkipLevel;
import ro.dalvetec.annotations.obfuscate.SkipObfuscate;
import ro.dalvetec.basic.util.StringUtil;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DBConnectorException;
import ro.dalvetec.db.DBTableModel;
import ro.dalvetec.db.DbUtil;
import ro.dalvetec.db.TableDefinition;
import ro.dalvetec.db.XQueryExecutor;
import ro.dalvetec.db.connection.ConnectionData;
import ro.dalvetec.db.nxd.BuiltInFunctionProvider;
import ro.dalvetec.db.nxd.ResourceItem;
import ro.dalvetec.db.nxd.XmlDatabaseSession;
import ro.dalvetec.db.nxd.XmlSchemaComponent;
import ro.dalvetec.db.nxd.result.ResultSetXQueryResult;
import ro.dalvetec.db.nxd.result.XQueryResult;
import ro.dalvetec.db.tree.FolderNode;
import ro.dalvetec.db.tree.NodeException;
import ro.dalvetec.transform.xquery.XQueryTarget;

/**
 * SQL Server DB session.
 *
 */

//Keep the names of the public methods, apply the default rules to classes and fields
@SkipObfuscate(classes = SkipLevel.NOT_SPECIFIED, fields = SkipLevel.NOT_SPECIFIED, methods = SkipLevel.PUBLIC)
public class SQLServerSession extends XmlDatabaseSession{

  private static final Logger logger = LogManager.getLogger(SQLServerSession.class.getName());
  /**
   * Function provider.
   */
  private SqlServerFunctionProvider builtInFunctionProvider = null;
  
  /**
   * Creates a new session object.
   * @param connectionInfo Connection info.
   * @param connectionData Connection data transfer.
   */
  public SQLServerSession(DBConnectionInfo connectionInfo, ConnectionData connectionData) {
    super(connectionInfo, connectionData);
  }

  /**
   * Creates a folder for this session.
   * 
   * @param name the name of the content
   */
  @Override
  protected FolderNode createFolder(String name) {
    return new SQLServerFolder(this, name);
  }
  
  /**
   * Evaluate an XQuery expression and return the result as a JDBC ResultSet wrapper.
   * 
   * @param query               The XQuery to execute
   * @param queryParams         The query parameters. This can be null
   * 
   * @throws TransformerException If the query fails or its result is not an XML column.
   * 
   * @return A wrapper over the result set whose first column is XML, or null
   *         if the result set has no columns.
   */
  @Override
  public XQueryResult evaluateXQueryAsResultSet(
      String query, 
      String table, 
      HashMap queryParams, 
      InputStream context, 
      String contextUrl, 
      boolean isUpdate,
      XQueryTarget target) throws TransformerException {
  
    // Every checked failure from the connection check, query execution or metadata access is
    // rethrown as a TransformerException, so callers see a single exception type.
    try {
      checkRawConnection(rawConnection);
      // Execute XQuery
      if(logger.isDebugEnabled()){
        logger.debug("XQuery to execute: " + query);
      }
      
      // With no parameter map the query runs with an empty parameter array, never null.
      String [] typedParams = new String[0];
      if(queryParams != null) {
    	  // Parameters are passed in the map's value iteration order, which a HashMap does not tie
    	  // to insertion order, and every value must be a String or the array copy fails.
    	  typedParams = (String[]) queryParams.values().toArray(new String[0]);
      }
      ResultSet eResultSet = XQueryExecutor.execute(query, this, typedParams, table).getResultSet();
      ResultSetMetaData metaData = eResultSet.getMetaData();
      if(metaData.getColumnCount() > 0){
        int columnType = metaData.getColumnType(1);
        String columnTypeName = metaData.getColumnTypeName(1);
        if(logger.isDebugEnabled()){
          logger.debug("Column Type: " + columnType + " Name " + columnTypeName);
        }
        // Both the type name and the numeric JDBC type must agree that column 1 is XML; a mismatch
        // in either one is rejected.
        if(!"XML".equalsIgnoreCase(columnTypeName)
            || !isXmlColumnType(columnType)) {
            // Only the column count and the first column's type name go into the message, not the
            // query text.
            TransformerException invalid = new TransformerException( "Invalid XQuery result: java.sql.ResultSet columns:"
                + metaData.getColumnCount() + " 1:" + columnTypeName);
            eResultSet.getStatement().close();
            throw invalid;
        } else {
          //Return a result set wrapper that reads the first column as a string
          return new ResultSetXQueryResult(eResultSet){
            @Override
            public String readValue(ResultSet ers) throws SQLException {
              // Only the first column is read, as a string, even when the result set has more
              // columns.
              return ers.getString(1);
            }};
        }
      } else {
        // A result with no columns is not an error: warnings from the statement are logged and the
        // method falls through to return null.
        logger.warn("Empty result set. No columns ");
        logWarnings(eResultSet.getStatement().getWarnings());
        eResultSet.getStatement().close();
      }
    } catch (SQLException e) {
      throw new TransformerException(e);        
    } catch (NodeException e) {
      throw new TransformerException(e);        
    } catch (DBConnectorException e) {
      throw new TransformerException(e);        
    }
    return null;
  }

  @Override
  public List getXmlSchemas(String dbName, String schemaName) throws SQLException {
    // The metadata is only used to qualify the catalog-level system view names with the database
    // name.
    DatabaseMetaData metaData = getJdbcConnection().getMetaData();
    StringBuilder query = new StringBuilder("select x.xml_collection_id, x.name, y.name ");
    query.append("from ");
    query.append(DbUtil.qualifyName(dbName, "sys", "xml_schema_collections", metaData));
    query.append(" as x, ");
    query.append(DbUtil.qualifyName(dbName, "sys", "schemas", metaData));
    query.append(" as y where x.schema_id = y.schema_id and y.name=?");
    List schemas = new ArrayList();
    // The placeholder is bound only when schemaName is not null; with a null name the query runs
    // with an unbound parameter.
    try(PreparedStatement ps = connection.prepareStatement(query.toString())) {
      if(schemaName != null) {
        ps.setString(1, schemaName);
      }
      try (ResultSet rs = ps.executeQuery()) {
        while(rs.next()) {
          // Column 3 (owning schema name) is passed before column 2 (collection name), which
          // differs from the select order.
          schemas.add(new ro.dalvetec.db.nxd.XmlSchemaInfo(rs.getString(1), rs.getString(3), rs.getString(2), null, null));
        }
      }
    }

    return schemas;
  }

  @Override
  public List getXmlSchemaComponents(
      String dbName,
      String schemaID) throws SQLException {
    DatabaseMetaData metaData = getJdbcConnection().getMetaData();
    StringBuilder query = new StringBuilder("select y.name ");
    query.append("from ");
    query.append(DbUtil.qualifyName(dbName, "sys", "xml_schema_collections", metaData));
    query.append(" as x, ");
    query.append(DbUtil.qualifyName(dbName, "sys", "xml_schema_namespaces", metaData));
    query.append(" as y where x.xml_collection_id = y.xml_collection_id and x.xml_collection_id=?");
    List components = new ArrayList();
    try(PreparedStatement ps = connection.prepareStatement(query.toString())) {
      ps.setString(1, schemaID);
      try (ResultSet rs = ps.executeQuery()) {
        while(rs.next()) {
          components.add(new XmlSchemaComponent(rs.getString(1), null, null, null));
        }
      }
    }

    return components;
  }

  InputStream loadSchemaComponent(
      String dbName, 
      String schemaName, 
      String collectionName,
      String namespace) throws SQLException {
    // Starts as an empty stream, so a missing component yields zero bytes instead of null.
    InputStream schemaResult = new ByteArrayInputStream(new byte[]{});
    StringBuilder query = new StringBuilder();
    // The statement runs through a dynamic exec so USE switches the database only inside that
    // batch; the literals are therefore nested two levels deep.
    query.append("exec ( '");
    query.append("USE ");
    // The database name is quoted, and its quotes doubled for the exec literal.
    query.append(DbUtil.quoteIdentifier(dbName, connection.getMetaData()).replace("'", "''")).append("\n");
    query.append("SELECT xml_schema_namespace(N''" + escapeQuotes(schemaName) + "'',N''"
        + escapeQuotes(collectionName) + "'',N''" + escapeQuotes(namespace) + "'')");
    query.append("')");
    try(Statement s = connection.createStatement()) {
      try (ResultSet rs = s.executeQuery(query.toString())) {
        if (rs.next()) {
          String schema = rs.getString(1);
          try {
            // When pretty printing fails, the warning is logged and the unformatted schema text is
            // still returned.
            schema = ro.dalvetec.exml.editor.xmleditor.prettyprint.PrettyPrinter.prettyPrint(new StringReader(schema), "");
          } catch(ro.dalvetec.exml.editor.xmleditor.prettyprint.PrettyPrintException e){
            logger.warn(e, e);
          }
          // The bytes are encoded as UTF-8 whatever the source text's declared encoding.
          byte[] bytes = StringUtil.convertStringToByteArray(schema, "UTF8");
          schemaResult =  new ByteArrayInputStream(bytes);
        } else {
          String message = schemaName + '/' + collectionName + '/'  + namespace;
          logger.error("The component should exist : "  + message);
        }
      }
    }
    return schemaResult;
  }

  /**
   * Escapes single quotes for a string literal nested in the dynamic "exec" statement.
   * 
   * @param value The value to escape. Can be null.
   * 
   * @return The escaped value.
   */
  private static String escapeQuotes(String value) {
    // Each quote becomes four: the inner literal doubles it, then the exec literal doubles it
    // again. For example, a'b becomes a''''b and is read as a'b.
    return value == null ? null : value.replace("'", "''''");
  }

  @Override
  public InputStream getInputStream(ResourceItem item) throws IOException {
    // The path is read by position: type, database, collection and component; the item name is
    // used as the namespace.
    String type = (String) item.path.get(0);
    if ("SCHEMA".equals(type)) {
      String databaseName = (String)item.path.get(1);
      String collectionName = (String)item.path.get(2);
      String componentName = (String)item.path.get(3);
      try {
        // The collection is passed in the schemaName slot and the component in the collectionName
        // slot of loadSchemaComponent.
        return loadSchemaComponent(databaseName, collectionName, componentName, item.name);
      } catch (SQLException e) {
        if(logger.isDebugEnabled()){
          logger.debug(e, e);
        }
        throw new IOException(e.getMessage(), e);
      }
    } else {
      return super.getInputStream(item);
    }
  }

  @Override
  public byte[] getBytes(Object value) throws IOException {
    if(value != null){
      // Format XML string
      String xml = String.valueOf(value);
      // Non-null values are reformatted before encoding, so the returned bytes need not match the
      // stored text.
      xml = ro.dalvetec.exml.editor.xmleditor.prettyprint.PrettyPrinter.format(xml);
      return StringUtil.convertStringToByteArray(xml, "UTF8");
    } else {
      return super.getBytes(value);
    }
  }

  /**
   * Creates a new instance of the table model.
   *
   * @param tableName Table name.
   * @param schemaName Schema name.
   * @param dbConnectorObject Database connector object. This is a driver
   * specific definition of the table.
   * @param fkList Foreign key list. Can be null.
   *
   * @return XML table model.
   * @throws SQLException
   * @throws DBConnectorException
   */
  @Override
  protected DBTableModel createTableModel(String tableName, String schemaName,
      TableDefinition dbConnectorObject, String[] fkList, List columsList)
      throws SQLException, DBConnectorException {
    return new XmlCellEditTable(
        tableName, this, schemaName, dbConnectorObject, getDBMessagePresenter(), fkList);
  }

  /**
   * @see ro.dalvetec.db.nxd.XmlDatabaseSession#getBuiltInFunctionProvider()
   */
  @Override
  public BuiltInFunctionProvider getBuiltInFunctionProvider(){
    // Created lazily on first request and reused afterwards, with no synchronization.
    if(builtInFunctionProvider == null){
      builtInFunctionProvider = new SqlServerFunctionProvider();
    }
    return builtInFunctionProvider;
  }  
  
  /**
   * Check if the column type is XML.
   * 
   * @param ct
   *          The column type.
   * 
   * @return true if the column is XML type
   */
  private boolean isXmlColumnType(int ct) {
    // The XML column type code depends on the driver: LONGNVARCHAR for JDBC 4, otherwise LONGVARCHAR.
    if (jdbcMajorVersion == 4) {
      return ct == Types.LONGNVARCHAR;
    }
    return ct == Types.LONGVARCHAR;
  }
}
