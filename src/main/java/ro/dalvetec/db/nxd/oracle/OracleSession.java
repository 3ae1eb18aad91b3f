package ro.dalvetec.db.nxd.oracle;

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

import org.apache.xerces.impl.dv.util.HexBin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.annotations.obfuscate.SkipLevel;
import ro.dalvetec.annotations.obfuscate.SkipObfuscate;
import ro.dalvetec.basic.io.BreakableOutputStream;
import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DatabaseTableModel;
import ro.dalvetec.db.SqlExecutor;
import ro.dalvetec.db.XmlModelException;
import ro.dalvetec.db.nxd.ResourcePath;
import ro.dalvetec.db.xmldb.oracle.OracleXQueryFunctions;

/**
 * Provides functionality for Oracle database
 */
@SkipObfuscate(classes=SkipLevel.NOT_SPECIFIED, fields=SkipLevel.NOT_SPECIFIED, methods=SkipLevel.PUBLIC)
public class OracleSession extends AbstractOracleSession {

	private final static Logger LOGGER = LoggerFactory.getLogger(OracleSession.class.getName());
	
	/**
	 * Built in function provider.
	 */
	private OracleXQueryFunctions builtInFunctionProvider = null;
	
	/**
     * Constructor
     * @param connectionInfo The connection info.
     * @param dialogsProvider The dialogs provider.
     **/
    public OracleSession(DBConnectionInfo connectionInfo, ro.dalvetec.db.dialogs.DialogsProvider dialogsProvider) {
       super(connectionInfo, dialogsProvider);	  
    }
    
  /**
   * @see ro.dalvetec.db.nxd.XmlSession#createSqlFactory()
   */
	protected ro.dalvetec.db.model.DatabaseNode createSqlFactory() {			
		return new OracleXmlDbRootNode(this, "");		
	}
	
	/**
	 * @see ro.dalvetec.db.nxd.oracle.AbstractOracleSession#getBytes(java.lang.Object)
	 */
	public byte[] getBytes(Object value) throws IOException {
		if(value instanceof Clob){
			try {
				//Use the character stream to obtain the bytes.
				StringBuilder builder = IOUtil.read(((Clob) value).getCharacterStream());
				// Character data from the CLOB is always re-encoded as UTF-8, whatever encoding
				// the stored document declares.
				return builder.toString().getBytes("UTF8");
			} catch (SQLException e) {
				throw new IOException(e.getMessage());
			}
		}
		
		return super.getBytes(value);
	}
	
	/**
	 * @see ro.dalvetec.db.nxd.oracle.AbstractOracleSession#evaluateXQueryAsResultSet(java.lang.String, java.lang.String, java.util.HashMap, java.io.InputStream, java.lang.String, boolean, ro.dalvetec.transform.xquery.XQueryContext)
	 */
	public ro.dalvetec.db.nxd.query.XQueryResult evaluateXQueryAsResultSet(String query,
		String contextName,
		HashMap params,
		InputStream context,
		String contextUrl,
		boolean containsUpdate,
		ro.dalvetec.transform.xquery.XQueryContext xQueryContext)
		throws TransformerException {
		
		ResultSet res = null;
		try {	
			checkRawConnection(rawConnection);
			if (LOGGER.isDebugEnabled()) {
	        	LOGGER.debug("XQuery to execute: " + query);
			}	
			// The query text is inlined in a SQL string literal, so every single quote is doubled;
			// without this a quote inside the XQuery would end the literal early.
			res = SqlExecutor.executeQuery("SELECT XMLQUERY('" + 
        		query.replace("'", "''") + "' returning content).getClobVal() FROM DUAL", this, new String[0], contextName).execute();
			// A result set with no columns is reported as a warning, and the statement warnings
			// are passed on instead of returning a row reader.
			if(res.getMetaData().getColumnCount() > 0){
				return new ro.dalvetec.db.nxd.query.XQueryResultBase(res) {
					@Override
					public String readValue(ResultSet rset) throws SQLException {
						// Column 1 holds the CLOB made by getClobVal(); a null value reads as an
						// empty string, not as an error.
						java.sql.Clob clob = (java.sql.Clob) rset.getObject(1);
						if (clob != null) {
							//Use the clob character stream to obtain the resulting value.
							Reader is = clob.getCharacterStream();
							try {
								return IOUtil.read(is).toString();
							} catch (IOException e) {
								throw new SQLException(e.getMessage());
							}
						}
						return "";
					}
				};
				
			} else {
				LOGGER.warn("Empty result set. No columns ");
				handleWarnings(res.getStatement().getWarnings());
				return null;
			}
		} catch (SQLException e) {
			throw new TransformerException(e);
		} catch (ro.dalvetec.db.model.DatabaseException e) {
			throw new TransformerException(e);
		} catch (XmlModelException e) {
			throw new TransformerException(e);
		}
	}
		
	/**
	 * @see ro.dalvetec.db.nxd.oracle.AbstractOracleSession#getXmlSchemaComponents()
	 */
	public List getXmlSchemaComponents() throws SQLException {
		List result = new ArrayList();
		Statement statement = jdbcConnection.createStatement();
		
		ResultSet rset = null;
		try {
			rset = statement.executeQuery("SELECT " +
				"SYS.ALL_XML_SCHEMAS.LOCAL, " +
				"SYS.ALL_XML_SCHEMAS.SCHEMA_URL " +
				"FROM SYS.ALL_XML_SCHEMAS");				
			while (rset.next()) {
				boolean isLocal = "YES".equalsIgnoreCase(rset.getString(1));
				ro.dalvetec.db.nxd.XmlSchemaComponent component = new ro.dalvetec.db.nxd.XmlSchemaComponent(rset.getString(2), null, null, null, null, null, isLocal, null);
				result.add(component);			
			}
		} finally {
			ro.dalvetec.db.JdbcUtil.closeResultSet(rset);
			ro.dalvetec.db.JdbcUtil.close(statement);
		}
		return result;
	}
	
  /**
   * Reads resource with the path expressed by the specified {@link ResourcePath}
   * 
   * @param conn The connection to use for reading the resource
   * @param nodeRef The locator that contains the location of the resource to read.
   * @return The contents of the resource.
   * @throws SQLException If the resource does not exist or cannot be read.
   */ 
  private static InputStream readResourceStream(Connection conn, ResourcePath nodeRef)
    throws SQLException
  {
    String path = nodeRef.getResourcePath();
    // Everything before the first slash of the locator path is dropped, so the XDB path starts at
    // '/'; a path with no slash makes indexOf return -1 and substring throw.
    path = path.substring(path.indexOf('/'));
    
    PreparedStatement statement = conn.prepareStatement(
        "SELECT extract(res,'/Resource/Contents/*').getClobVal() " +
        "FROM RESOURCE_VIEW P " +
        "WHERE equals_path(res,?)> 0 ");
    
    String content = null;
    
    ResultSet rs = null;
    try {
	    statement.setString(1, path);
	    rs = statement.executeQuery();
	    
	    // An absent row means the path matched no resource, which is reported as an error; a row
	    // with a null CLOB gives an empty stream instead.
	    if (!rs.next()) {
	    	LOGGER.error("The resource requested should exist : " + path);
	    	
	    	throw new SQLException("Resource " + path + " does not exists.");
	    }
	    java.sql.Clob clob = rs.getClob(1);
	    if	(clob != null) {
	    	
	    	try {
	    		StringBuilder buf = IOUtil.read(clob.getCharacterStream());
	    		content = buf.toString();
	    	} catch (IOException e) {
	    		throw new SQLException(e.getMessage(), e);
	    	}	finally {
	    		try {
	    			// The CLOB is freed even when reading fails; a failure to free is only logged,
	    			// so it never hides the read error.
	    			clob.free();
	    		} catch (SQLException e) {
	    			LOGGER.debug("Could not free CLOB.", e);
	    		}
	    	}
	    }		    
	    
    } finally {
    	ro.dalvetec.db.JdbcUtil.closeResultSet(rs);
    	ro.dalvetec.db.JdbcUtil.close(statement);
    } 
    byte[] arr = null;
    // A resource with no contents yields an empty byte array, never null.
    if (content == null) {
    	arr = new byte[0];
    } else {
    	//When stored as binary XDB returns the contents in the form:
    	//<binary xmlns="http://xmlns.oracle.com/xdb/XDBResource.xsd">HEXADECIMAL CONTENT</binary>
    	//Therefore we will parse it to obtain the real value of the resource and use it accordingly. 
    	arr = decodeResourceContent(content);
    }
    
    return new ByteArrayInputStream(arr);
  }

	/**
	 * Decode resource content returned from the database,
	 * content will be hex decoded if is stored as XDB Binary and it will be pretty print 
	 * if is an XMLType stored in the repository.
	 * 
	 * @param content Resource content.
	 * 
	 * @return The resource content.
	 */
	private static byte[] decodeResourceContent(String content) {
		byte[] arr = null;
		int binaryStart = content.indexOf("<binary xmlns=\"http://xmlns.oracle.com/xdb/XDBResource.xsd\">");
		int binaryEnd = content.indexOf("</binary>");
		byte[] bytes = null;
		// Binary XDB content is used only when both the opening and the closing binary tags are
		// found; anything else is treated as XML and pretty printed.
		boolean isHexBinaryData = binaryStart > -1 && binaryEnd > -1;
		if (isHexBinaryData) {
			//This is a binary file from XDB
			// Decode binary data, which starts after the 60 characters of the "<binary xmlns=...>" tag
			bytes = HexBin.decode(content.substring(binaryStart + 60, binaryEnd));
			// When the hex text cannot be decoded, the raw wrapper text is returned as UTF-8 bytes
			// instead.
			if (bytes == null) {
				bytes = content.getBytes(StandardCharsets.UTF_8);
			}
			arr = bytes;
		} else {
			//An XML stored in the XDB Repository, will be pretty printed at this point. 
			String pretty = ro.dalvetec.exml.editor.xmleditor.prettyprint.UncheckedPrettyPrinter.format(content);
			arr = pretty.getBytes(StandardCharsets.UTF_8);
		}
		return arr;
	}
	
	/**
	 * Reads the contents of a registered XML Schema component.
	 * 
	 * @param conn The database connection to use.
	 * @param schemaURI The URI reference to the schema.
	 * @param isLocalRef If it is a local or global reference.
	 * 
	 * @return The contents of the component.
	 * 
	 * @throws SQLException If the component cannot be read.
	 */ 
	private static InputStream readSchemaComponent(Connection conn, String schemaURI, boolean isLocalRef)
		throws SQLException
	{
		
		PreparedStatement statement =
			conn.prepareStatement ("SELECT x.SCHEMA.getClobVal() FROM SYS.ALL_XML_SCHEMAS x "
		     + "WHERE LOCAL=? and SCHEMA_URL=?");

		String content = null;

		ResultSet rset = null;
		try {
			// The LOCAL column holds "YES" or "NO", so the flag is mapped to those strings.
			statement.setString(1, isLocalRef ? "YES" : "NO");
			statement.setString(2, schemaURI);
			
			rset = statement.executeQuery();
			if (rset.next()) {
				java.sql.Clob clob = rset
						.getClob(1);	
				if (clob != null) {
					try {
						StringBuilder buf = IOUtil.read(clob.getCharacterStream());				
						content = buf.toString();
					} catch (IOException e) {
						throw new SQLException(e.getMessage(), e);
					} finally {
						try {
							clob.free();
						} catch (SQLException e) {
							LOGGER.debug("Could not free CLOB.", e);
						}
					}
				}
			} else {
				LOGGER.error("The component should exist: " + schemaURI);
			}

		} finally {
			ro.dalvetec.db.JdbcUtil.closeResultSet(rset);
			ro.dalvetec.db.JdbcUtil.close(statement);
		}
		return new ByteArrayInputStream(content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * @see ro.dalvetec.db.nxd.oracle.AbstractOracleSession#getInputStream(ro.dalvetec.db.nxd.ResourcePath)
	 */
	public InputStream getInputStream(ResourcePath nodeRef) throws IOException {
		// Element 0 of the locator list selects how the node is read: "SCHEMA" or "RESOURCE"; any
		// other value is passed to the superclass.
		if(!nodeRef.segments.isEmpty()){
			String id = (String) nodeRef.segments.get(0);			
			if("SCHEMA".equals(id)){
				// For schema locators, element 1 holds the local flag; any value whose text is not
				// "true" (case ignored) counts as global.
				boolean isLocal = Boolean.parseBoolean(String.valueOf(nodeRef.segments.get(1)));				
				String ref = nodeRef.locator;
				try{
					return readSchemaComponent(jdbcConnection, ref, isLocal);
				} catch(SQLException e){
					throw new IOException(e.getMessage(), e);
				}  
			} else if("RESOURCE".equals(id)){
				try{
					return readResourceStream(jdbcConnection, nodeRef);
				} catch(SQLException e){
					throw new IOException(e.getMessage(), e);
				}    
			}
			return super.getInputStream(nodeRef);	
		} else {
			throw new IOException("Invalid path to open:" + nodeRef.locator);
		}	
	}
	
	/**
	 * @see ro.dalvetec.db.nxd.XmlSession#createXmlTableModel(java.lang.String, java.lang.String, ro.dalvetec.db.ModelParams, java.lang.String[], java.util.List)
	 */
	protected DatabaseTableModel createXmlTableModel(String sql,
		String label,
		ro.dalvetec.db.ModelParams params,
		String[] types,
		List xmlColumnIndexes) throws SQLException, XmlModelException {
		
		return new OracleSqlTableModel(sql, this, label, params, getDBMessagePresenter(), types, xmlColumnIndexes);		
	}
	
	/**
	 * @see ro.dalvetec.db.nxd.oracle.AbstractOracleSession#createSQLTableModel(ro.dalvetec.db.nxd.oracle.XmlTableQueryModel)
	 */
	public DatabaseTableModel createSQLTableModel(XmlTableQueryModel nodeModel) throws SQLException {
		DatabaseTableModel sqlTableModel = null;
		try {
			// Three statements are tried in turn: the first form from buildSelectQuery(false, false), then the
			// buildQueryWithoutRowId() statement, then a plain SELECT with no XML column indexes.
			try { 
				sqlTableModel = createTableModelFromQuery(nodeModel.buildSelectQuery(false, false),
					nodeModel.getXPathExpression(),
					new ro.dalvetec.db.ModelParams(nodeModel.getCatalogName(), nodeModel.getSchemaName(), nodeModel.getTableName()),
					new String[0],
					nodeModel.getXmlColumnIndexes());
			} catch (SQLException e) {			
				try { 
					sqlTableModel = createTableModelFromQuery(nodeModel.buildQueryWithoutRowId(),
							nodeModel.getXPathExpression(),
							new ro.dalvetec.db.ModelParams(nodeModel.getCatalogName(), nodeModel.getSchemaName(), nodeModel.getTableName()),
							new String[0],
							nodeModel.getXmlColumnIndexes());
				} catch (SQLException e2) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(e2.getMessage(), e2);
					}
					//Try again a plain SELECT statement 
					try {
						sqlTableModel = createTableModelFromQuery(nodeModel.buildSelectQuery(true, false),
								nodeModel.getXPathExpression(),
								new ro.dalvetec.db.ModelParams(nodeModel.getCatalogName(), nodeModel.getSchemaName(), nodeModel.getTableName()),
								new String[0],
								null);
					} catch (XmlModelException e1) {
						throw new SQLException(e1.getMessage());
					}            		
				}
			}
		} catch (XmlModelException e) {
			//This should not occur, as we try to open a table that generates a SELECT statement.
			LOGGER.error("This should not occur, as we try to open a table that generates a SELECT statement.", new Exception());
			throw new SQLException(e.getMessage());
		}
		return sqlTableModel;
	}	
	
	/**
	 * @see ro.dalvetec.db.nxd.oracle.AbstractOracleSession#createResourceURL(ro.dalvetec.db.nxd.ResourcePath)
	 */
	public URL createResourceURL(ResourcePath nodeRef) throws MalformedURLException {
		URL resultURL = null;
		try {
			// Resource locators build the URL from their path, and all others from their locator; on a
			// malformed URL a message is shown and null is returned.
			boolean isResourcePath = nodeRef.segments != null
					&& (!nodeRef.segments.isEmpty())
					&& "RESOURCE".equals(nodeRef.segments.get(0));
			resultURL = ro.dalvetec.db.PathUtils.createUrl(getSessionInfo(),		        
		      isResourcePath ? nodeRef.getResourcePath() : nodeRef.locator);
			
			if (LOGGER.isDebugEnabled()) {
	        	LOGGER.debug("Url created for resource: " + resultURL.toString());
			}	
		} catch (MalformedURLException e) {
			if (LOGGER.isDebugEnabled()) {
	        	LOGGER.debug("Malformed URL :", e);
			}	
			presentMessage(new ro.dalvetec.db.core.ErrorMessage(2, "Could not create a custom URL for locator " + nodeRef + " " + e.getMessage(), null));
		}
		return resultURL;
	}
	
	/**
	 * @see ro.dalvetec.db.nxd.oracle.AbstractOracleSession#getOutputStream(ro.dalvetec.db.nxd.ResourcePath)
	 */
	public OutputStream getOutputStream(ResourcePath nodeRef) throws IOException {
		if(!nodeRef.segments.isEmpty()){
			String id = (String) nodeRef.segments.get(0);			
			if("RESOURCE".equals(id)){
				return new ResourceOutputStream(nodeRef);
			} 
			return super.getOutputStream(nodeRef);	
		} else {
			throw new IOException("Invalid path to open:" + nodeRef.locator);
		}	
	}

  /**
   * The implementation of the {@link OutputStream} which allows to update a
   * resource stored in the XDB repository on the server side. The resource
   * is specified by the path stored in the {@link ResourcePath}
   */
  private class ResourceOutputStream extends BreakableOutputStream
  {
    private final String resourcePath;
    private final String resourceName;

    /**
     * Constructor creates internal buffer for storing the data from the resource.
     *
     * @param locator The locator to the the resource to update.
     */
    public ResourceOutputStream(ResourcePath locator) {
      super(new ByteArrayOutputStream());
      String path = locator.getResourcePath();
      resourcePath = path.substring(path.indexOf('/'));
      resourceName = locator.locator;
    }

    /**
     * Closes the stream: writes the content of the internal buffer
     * to the resource on the server side.
     *
     */
    public void close() throws IOException {
      try {
        
        // These defaults apply when no resource row matches the path; the charset also when the
        // row names none.
        String charset = "UTF-8";
        String contentType = "text/xml";
        // Query the character set and content type of the resource.
        PreparedStatement statement = getJdbcConnection().prepareStatement (
            "select extractValue(res,'/Resource/CharacterSet'), extractValue(res,'/Resource/ContentType') from resource_view p where equals_path(res,?) > 0 ");
        ResultSet rset = null;
        try {
        	statement.setString(1, resourcePath);
	        rset = statement.executeQuery ();
	        if (rset.next()) {
	        	charset = rset.getString(1) != null ? rset.getString(1) : charset;
	        	contentType = rset.getString(2);
	        }
        } finally {
        	ro.dalvetec.db.JdbcUtil.closeResultSet(rset);
        	ro.dalvetec.db.JdbcUtil.close(statement);
        }

        boolean isOK = false;
        //Binary resources are updated through their hex encoded text. 
        String source = null;
        // Binary resources replace the hex text inside the binary element, while other resources
        // replace the whole contents node.
        if ("application/octet-stream".equals(contentType)) {
        	 source = "UPDATE RESOURCE_VIEW SET res=updateXML(res,'/Resource/Contents/binary/text()',?,'xmlns=\"http://xmlns.oracle.com/xdb/XDBResource.xsd\"') WHERE equals_path(res,?)>0";
        } else {
        	source = "UPDATE RESOURCE_VIEW SET res=updateXML(res,'/Resource/Contents/*',?,'xmlns=\"http://xmlns.oracle.com/xdb/XDBResource.xsd\"') WHERE equals_path(res,?)>0";
        }

        statement = getJdbcConnection().prepareStatement(source);
        
        oracle.sql.CLOB clob = null;
        try {
        	//For Oracle we maintain data transfer as character data.
        	clob = createClob(contentType, charset);
        	        	
        	statement.setClob(1, clob);
        			
        	statement.setString(2, resourcePath);
        	// The update counts as done only when it gave an update count and at least one row
        	// changed; otherwise the resource is reported as not found.
        	isOK = !statement.execute () && statement.getUpdateCount() > 0;
        } finally {
        	ro.dalvetec.db.JdbcUtil.close(statement);        	
        	ClobUtil.closeAndFree(clob);        	
        }
        if (! isOK) {
          throw new IOException(messages.getString("File_not_found")+ ": " + resourceName);
        }

      } catch (Throwable e) {
    	LOGGER.debug(e.getMessage(), e);
        throw new IOException (e.getMessage(), e);
      } finally {
    	  super.close();
      }
    }

	/**
	 * Creates the data to upload on the server side.
	 * 
	 * @param contentType The content type of the resource to update.
	 * @param charset The character set of the resource to update.
	 * 
	 * @return Oracle clob containing the data.
	 * 
	 * @throws SQLException If the clob cannot be created.
	 * @throws IOException If the data cannot be written.
	 */
	private oracle.sql.CLOB createClob(String contentType, String charset) throws SQLException, IOException {
		// Creates a new temporary CLOB
        oracle.sql.CLOB clob = oracle.sql.CLOB.createTemporary(getJdbcConnection(), true, oracle.sql.CLOB.DURATION_SESSION);
		clob.open(oracle.sql.CLOB.MODE_READWRITE);
        
        try (final Writer writer = clob.getCharacterOutputStream()) {        	
            String valueToWrite = null;
        	if ("application/octet-stream".equals(contentType)) {
        		// Binary content is sent as hex text, matching how XDB stores binary resources.
        		valueToWrite = HexBin.encode(((ByteArrayOutputStream)out).toByteArray());
        	} else {
        		// Text content is decoded with the resource's own character set before it is
        		// written as characters.
        		valueToWrite = ((ByteArrayOutputStream)out).toString(charset);
        	}
        	writer.write(valueToWrite);
        	writer.flush();
        } catch (Throwable e) {
        	// The caller never gets the CLOB, so it is freed here.
        	ClobUtil.closeAndFree(clob);
        	throw e;
        }
		return clob;
	}
  }
  
	/* (non-Javadoc)
	 * @see ro.dalvetec.db.nxd.oracle.AbstractOracleSession#getBuiltInFunctionProvider()
	 */
	public OracleXQueryFunctions getBuiltInFunctionProvider() {
		// Created lazily on first use and then reused; the check is not synchronized.
		if(builtInFunctionProvider == null){
			builtInFunctionProvider = new OracleXQueryFunctions();
		}
		return builtInFunctionProvider;
	}
}
