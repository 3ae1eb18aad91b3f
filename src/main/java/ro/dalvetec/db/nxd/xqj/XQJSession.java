/*
 * Connects to an XQuery data source through the XQJ API. It builds the data source by reflection
 * from a driver class, then opens a fresh connection for each query check or evaluation.
 * initializeDataSource must run first: createConnection reads the xqDataSource field it sets and
 * copies the session's non-empty properties onto it before each getConnection call.
 * evaluateXQueryAsResultSet prepares the query with a static context, binds an optional document
 * as the context item, and binds string parameters matched to declared external variables. It then
 * hands the open connection, expression and results to an XQJResultReader. XQJ errors become a
 * TransformerException or an ErrorListException entry carrying the line, column and module URI,
 * read from XQQueryException or parsed from the message text.
 */
package ro.dalvetec.db.nxd.xqj;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQDataSource;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQQueryException;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQStaticContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.annotations.obfuscate.SkipLevel;
import ro.dalvetec.annotations.obfuscate.SkipObfuscate;
import ro.dalvetec.basic.util.NumberParserUtil;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DBException;
import ro.dalvetec.db.core.DBSourceDriverInfo;
import ro.dalvetec.db.core.DBOperationException;
import ro.dalvetec.db.nxd.DataSourceSession;
import ro.dalvetec.db.nxd.NXDConnector;
import ro.dalvetec.db.nxd.NXDLocator;
import ro.dalvetec.db.exceptions.DBConnectorException;
import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.exml.editor.xmleditor.ErrorListException;
import ro.dalvetec.exml.editor.xmleditor.transform.ParamDescriptor;
import ro.dalvetec.evaluation.logging.EvaluationLogger;
import ro.dalvetec.debugger.DebuggerException;
import ro.dalvetec.net.protocol.http.ConnectionContext;
import ro.dalvetec.net.protocol.http.ConnectionMode;
import ro.dalvetec.util.ClassLoaderProvider;
import ro.dalvetec.xml.transformer.PositionedSourceLocator;
import ro.dalvetec.xml.transformer.XQueryConnector;

@SkipObfuscate(classes = SkipLevel.NOT_SPECIFIED, fields = SkipLevel.NOT_SPECIFIED, methods = SkipLevel.PUBLIC)
public class XQJSession extends NXDConnector implements XQueryConnector, DataSourceSession {
    
    private static final Logger logger = LoggerFactory.getLogger(XQJSession.class);
    
    
    
    /**
     * The XQ DataSource specific to the connection
     */
    private XQDataSource xqDataSource = null;
    
	/**
	 * Only passes the session info and factory to NXDConnector; the XQJ data source stays null
	 * until initializeDataSource succeeds.
	 */
	public XQJSession(DBConnectionInfo sessionInfo, ro.dalvetec.db.factory.ConnectionFactory context) {
		super(sessionInfo, context);
	}
	
    @Override
    public URL createResourceURL(NXDLocator baseResource) {
      // This session exposes no resource URLs, so callers receive null.
      return null;
    }
    
    @Override
    public Object getResource(NXDLocator resource)
    throws DBConnectorException {
      return null;
    }
    
    
    
    @Override
    public void checkRawConnection(Object rawConnection) throws DBConnectorException {
    	// Raw connections are not handled by the XQJ driver
    	return;
    }
    
    /**
     * Returns a new empty list on each call, whatever isTemplateList is.
     */
    @Override
    public List getInternalList(boolean isTemplateList)
    throws DBConnectorException, DBOperationException {
      // DO NOTHING FOR NOW      
    return new ArrayList();
    
    }


    @Override
    public ro.dalvetec.db.nxd.query.QueryResultSet evaluateInDebuggingContext(String xpath)
    throws DebuggerException{
      // WE DON'T SUPPORT DEBUGGING FOR NOW
      return null;
    }
    
    
    @Override
    public Object evaluateSQL(String sqlQuery, String baseURI, HashMap params)
    throws TransformerException, DBException {
      return null;
    }
    
  /**
   * Builds a TransformerException from an XQJ error. For an XQQueryException the locator takes the
   * reported line and column and the module URI, falling back to baseURI when that URI is null.
   * For other XQExceptions the position is parsed from the message text, and the locator stays
   * null if parsing fails. The next exception in the XQJ chain becomes the cause.
   */
  private TransformerException toTransformerException(XQException exception,
			String baseURI)
	{
		PositionedSourceLocator location = null;

		String detailedMessage = exception.getMessage();

		if (exception instanceof XQQueryException)
		// XQJ specific errors
		{
			String uri = ((XQQueryException) exception).getModuleURI();
			if (uri == null)
				uri = baseURI;
			location = new PositionedSourceLocator(
					((XQQueryException) exception).getLineNumber(),
					((XQQueryException) exception).getColumnNumber(), uri);
			QName qName = ((XQQueryException) exception).getErrorCode();
			// When an error code is present it is prefixed in the {namespace}local form that
			// QName.toString produces, followed by a space and the original message.
			if (qName != null) {
				detailedMessage = qName.toString() + " "
						+ exception.getMessage();
			}
		} else {
			ErrorPosition ePos = parseErrorPosition(detailedMessage);
			if (ePos != null) {
				location = new PositionedSourceLocator(ePos.line,
						ePos.column, baseURI);
			}
		}

		return new TransformerException(detailedMessage, location, exception
				.getNextException() != null ? exception.getNextException() : null);
	}

    
    
    /**
     * Create a new connection for each evaluation 
     */
    private XQConnection createConnection()
    throws XQException {
      // TODO Cache Connection
      HashMap<String, String> properties = getSessionInfo().getProperties();
      if(properties != null){
        Iterator keyIterator = properties.keySet().iterator();
        String key = null;
        String value  = null;
        for (;keyIterator.hasNext(); ) {
          key = (String)keyIterator.next();
          value = properties.get(key);
          // Null and empty values are skipped, so the data source keeps whatever value it already
          // had for those keys.
          if(value != null && !"".equals(value)){
            if(logger.isDebugEnabled())
              logger.debug("Setting property " + key + " to value " + value);
            // Properties are set on the shared data source rather than the connection, so they
            // remain set on it for later connections too.
            xqDataSource.setProperty(key, value);
          }
        }
      }
      
      // Each call opens a new connection that the caller owns and must close.
      XQConnection result = xqDataSource.getConnection();
        
      
      /**
       * autocommit by default 
       */
      if(logger.isDebugEnabled())
         logger.debug("XQ connection autocomit flag is: " + result.getAutoCommit());
      // A connection that reports autocommit off is switched on, so every query it runs commits on
      // its own.
      if (!result.getAutoCommit()) {
    	  if(logger.isDebugEnabled())
    	        logger.debug("Set autocommit = true. Only autocommit sessions are accepted.");
      	result.setAutoCommit(true);
      }
      
      if(logger.isDebugEnabled())
        logger.debug("Transactions are supported? " + result.getMetaData().isTransactionSupported());
      
      return result;
    }
    
    @Override
    public ro.dalvetec.db.nxd.query.QueryResultSet evaluateXQueryAsResultSet(
        String xquery,
        String baseURI,
        HashMap params,
        InputStream docStream,
        String docSystemID,
        boolean takeSnapshot,
        EvaluationLogger evaluationLogger)
        throws TransformerException
    {
      // The three handles start as null so the catch blocks can close only what was actually
      // opened before the failure.
      XQConnection connection = null;
      XQPreparedExpression expression = null;
      XQResultSequence resultSequence = null;
      try{
        // Create a new connection. For now assume autocommit
        connection = createConnection();
        
        // The context item is typed as a document node whose root is any element. A null name
        // matches any element name, and the base type is xs:untyped.
        XQItemType contextItemType =
        connection.createDocumentElementType(
        connection.createElementType(
        null, 
        XQItemType.XQBASETYPE_UNTYPED));
        
        
        
        // Set static context information
        XQStaticContext staticContext = connection.getStaticContext();
        // The caller's base URI becomes the static base URI, which is also the fallback location
        // used in error reports.
        staticContext.setBaseURI(baseURI);
        staticContext.setContextItemStaticType(contextItemType);
        connection.setStaticContext(staticContext);
        
        expression = connection.prepareExpression(xquery);
        
        // Bind the document as the context item
        if(docStream != null){
                  
          // A failure to bind the document is only logged, and the query still runs without a
          // context item.
          try{
            expression.bindDocument(
            XQConstants.CONTEXT_ITEM,
            docStream,
            docSystemID,
            null);
          }catch(XQException ex){
            logger.warn("could not bind context item " + ex.getMessage());
          }
        }
        
        // Only parameters that match a declared external variable are bound, each as a string with
        // no explicit type.
        List<VariableBinding> bindings = collectBindings(expression, params);
        for(VariableBinding binding  : bindings){
          expression.bindString(binding.name, binding.value, null);
        }
        
        try{
          // The connection mode is DATABASE_QUERY only while the query executes; the finally block
          // resets it to null even when executeQuery throws.
          ConnectionContext.getInstance().setMode(ConnectionMode.DATABASE_QUERY);
          resultSequence = expression.executeQuery();
        }finally{
          // Clean up
          ConnectionContext.getInstance().setMode(null);
        }
        
        // The connection, expression and result sequence are handed to the result set, which owns
        // them from here on. This method closes them only when the query fails.
        return new XQJResultReader (
        			resultSequence,
        			connection,
        			expression);
      }catch(XQException ex){
        if(logger.isDebugEnabled())
          logger.debug(String.valueOf(ex), ex);
        // Closing the expression also closes any result sequence it produced, so nothing opened by
        // this call stays open after an error.
        close(expression, connection);
        throw toTransformerException(ex, baseURI);
      }catch(ro.dalvetec.db.nxd.query.QueryExecutionException ex){
        if(logger.isDebugEnabled())
          logger.debug(String.valueOf(ex), ex);
        close(expression, connection);
        // The wrapped cause is cast to XQException and reported the same way as a direct XQJ
        // error.
        throw toTransformerException((XQException)ex.getCauseException(), baseURI);
      }
    }
    
    
    /**
     * Closes the expression and the connection of a failed query; closing the expression closes its
     * result sequence.
     */
    private static void close(XQPreparedExpression expression, XQConnection connection){
      // The expression is closed before its connection. Any XQException raised while closing ends
      // the method silently.
      try{
        if(expression != null)
          expression.close();
        if(connection != null)
          connection.close();
      }catch(XQException ex){;}
    }
    
    /**
     * Pairs the declared variable's QName, including its namespace, with the string value to bind
     * to it.
     */
    private static class VariableBinding{
      QName name;
      String value;
      
      public VariableBinding(QName name, String value){
        this.name = name;
        this.value = value;
      }
    }
    
    /**
     * Matches the given parameters against the external variables declared by the expression,
     * comparing local names and namespaces.
     */
    private List<VariableBinding> collectBindings(XQPreparedExpression expression, HashMap params){
      List<VariableBinding> result = new ArrayList<VariableBinding>();
      try{
        // The declared external variables are fetched once and then compared against every
        // parameter key.
        QName[] externalVariables = expression.getAllExternalVariables();
        // get the bound variables and deal with namespaces
        Set  bindingsSet = params.keySet();
        for(Iterator it = bindingsSet.iterator(); it.hasNext(); ){
          // Parameter keys are ParamDescriptor objects, and the map's values are the strings to
          // bind.
          ParamDescriptor desc = (ParamDescriptor)it.next();
          for(int i = 0; i < externalVariables.length; i++){
            QName itNamespace = externalVariables[i];
            String ns = null;
            // An empty namespace URI is normalised to null, so a variable in no namespace matches
            // only a descriptor whose namespace is null. For example, a declared $limit matches a
            // descriptor with local name "limit" and a null namespace, but not one whose namespace
            // is "".
            if("".equals(itNamespace.getNamespaceURI()))
              ns = null;
            else
              ns = itNamespace.getNamespaceURI();
            String descNS = desc.getNamespace();
            if (itNamespace.getLocalPart().equals(desc.getLocalName()) &&
                ((ns == null && descNS == null)
                    ||
                (ns != null && ns.equals(descNS)))){
              result.add(
                  new VariableBinding(
                      externalVariables[i], 
                      (String)params.get(desc)));
              // Stops at the first matching variable, so each parameter yields at most one
              // binding. Parameters that match nothing are dropped.
              break;
            }
          }
        } // for bindings
        
      }catch(XQException ex){
        // If XQJ fails, the bindings collected so far are returned, and the query runs with the
        // rest unbound.
        if(logger.isDebugEnabled())
          logger.debug("Error filtering variables: " + ex.getMessage());
      }
      return result;
    }

    @Override
    public boolean validateQuery(String queryContents, 
                         String queryBaseURI)
    throws ErrorListException
  {
    // Validation only prepares the query on a new connection. Success returns true, and any
    // XQException becomes a one-element ErrorListException.
    XQConnection connection = null;
    XQPreparedExpression expr = null;
    try{
      connection = createConnection();
      expr = connection.prepareExpression(queryContents);
      return true;
    }catch(XQException ex){
      if(logger.isDebugEnabled())
        logger.debug(String.valueOf(ex), ex);
      List<DocumentPositionedInfo> errors = new ArrayList<DocumentPositionedInfo>(1);
      errors.add(toDocumentPositionedInfo(ex, queryBaseURI));
      throw new ErrorListException(errors);
    }finally{
      // Expression and connection are closed in separate try blocks, so a failure closing one
      // still lets the other close.
      if(expr != null)
        try{
          expr.close();
        }catch(XQException ex){;}
      if(connection != null)
        try{
          connection.close();
        }catch(XQException ex){;}
    }
  }

  /**
   * Builds one error entry using the same rules as toTransformerException. XQQueryException
   * supplies the line, column, code prefix and module URI; otherwise the position is parsed from
   * the message, and the URI stays baseURI.
   */
  private DocumentPositionedInfo toDocumentPositionedInfo(
      XQException exception,
      String baseURI)
  {
    DocumentPositionedInfo result = null;
    result = new DocumentPositionedInfo(
        2,
        exception.getMessage());
        
    String detailedMessage = exception.getMessage();
    String uri = baseURI;

    if( exception instanceof XQQueryException )
    // XQJ specific errors
    {
      if(((XQQueryException)exception).getModuleURI() != null)
          uri = ((XQQueryException)exception).getModuleURI();
      
      result.setLine(((XQQueryException)exception).getLineNumber());
      result.setColumn(((XQQueryException)exception).getColumnNumber());
      QName qName = ((XQQueryException)exception).getErrorCode();
      if(qName != null)
      {
        detailedMessage = qName.toString() + " " +
                   exception.getMessage();
      }
    }else{
      ErrorPosition ePos = parseErrorPosition(detailedMessage);
      if(ePos != null){
        result.setLine(ePos.line);
        result.setColumn(ePos.column);
      }
    }

    // The system ID is baseURI unless the XQJ error reported its own module URI.
    result.setSystemID(uri);
    result.setMessage(detailedMessage);
    return result;
  }

  /**
   * Try to parse something like 
   * Parsing error at line 3, column 26.
   */
  private ErrorPosition parseErrorPosition(String exMessage){
    if(exMessage == null)
      return null;
    try{
      // The first occurrence of "line " is used, even when it appears inside a longer word earlier
      // in the message.
      int posStart = exMessage.indexOf("line ");
      if(posStart == -1)
        return null;
   
      int posEnd = exMessage.indexOf(",", posStart + "line ".length());
      if(posEnd == -1)
        return null;
      int columnStart = exMessage.indexOf(" column ", posEnd);
      if(columnStart == -1)
        return null;
      
      int columnEnd = exMessage.indexOf(".", columnStart);
      if(columnEnd == -1)
        return null;
      ErrorPosition result = new ErrorPosition();
      result.line = NumberParserUtil.parseInt(exMessage.substring(posStart + "line ".length(), posEnd));
      result.column = NumberParserUtil.parseInt(exMessage.substring(columnStart + " column ".length(), columnEnd));
      return result;
    }catch(Throwable t){
      return null;
    }
  }
  
  /**
   * Holds the parsed position; both fields start at -1 and are overwritten together by
   * parseErrorPosition.
   */
  private static class ErrorPosition{
    int line = -1;
    int column = -1;
  }

  public InputStream getInputStream(NXDLocator resource)
  throws IOException {
    return null;
  }
  

  public OutputStream getOutputStream(NXDLocator resource)
  throws IOException {
    return null;
  }
  
  /**
   * Returns true on every call, since no connection is held between queries.
   */
  public boolean isConnected(){
    return true;
  }

  
  
  @Override
  public void initializeDataSource(ClassLoader parentLoader, DBSourceDriverInfo driverInfo) throws DBConnectorException {
      // A null driver description means the configured driver name no longer resolves, and the
      // session cannot be initialized.
      if (driverInfo == null) {
          throw new DBConnectorException("Driver name " + getSessionInfo().getDriverName() + 
                  " does not exist anymore");
      }
      String driverClassName = driverInfo.getDriverClassName();

      ClassLoader loader = parentLoader;
      // A null parent loader is logged with a stack trace. A loader is then requested over the
      // driver's libraries, parented by the loader of the driver-info class.
      if(loader == null){
        logger.warn("Should not come with a null class loader", new Exception());
        loader = ClassLoaderProvider.getInstance().requestClassLoader(
            driverInfo.getClass().getClassLoader(), 
            driverInfo.getDriverLibraries(), 
            0);
      }
      try {
          // Instantiate the data source with the driver loader as context class loader
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        try{
          // The context class loader is switched to the driver loader while the class loads and is
          // instantiated, and restored in finally even when that fails.
          Thread.currentThread().setContextClassLoader(loader);
          xqDataSource = (XQDataSource)Class.forName(
              driverClassName, 
              true,
              loader).newInstance();
        }finally{
          // Cleaning up
          Thread.currentThread().setContextClassLoader(currentClassLoader);
        }
      } catch (Throwable ex) {
        if(logger.isDebugEnabled())
          logger.debug(String.valueOf(ex), ex);
        throw new DBConnectorException("Could not initialize XQJ datasource due " + ex.getMessage());
      }
    }

  /**
   * XQJ Specific 
   * @return a array with all names of XQJ supported properties
   */
  public String[] getSupportedProperties(){
    // Returns null before initializeDataSource has set the data source; otherwise it returns the
    // property names the data source reports.
    String[] result = null;
    if(xqDataSource != null)
      result = xqDataSource.getSupportedPropertyNames();
    
    return result;
  }
}
