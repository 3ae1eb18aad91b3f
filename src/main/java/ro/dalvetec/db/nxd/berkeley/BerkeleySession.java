/*
 * Connects the editor to a Berkeley DB XML environment: the constructor builds a
 * BerkeleyEnvironment and caches its XmlManager, which every later method uses to open containers,
 * read and write documents, list containers and prepare or run XQuery. Environment errors go
 * through errorHandler into errorCollector, the same list validateQuery clears and returns. A
 * RunRecoveryException panic is turned into BerkeleyInternalError, and each method that catches it
 * then skips freeing its native handles. Writing goes through BerkeleyOutputStream, which buffers
 * bytes and stores them in one transaction on close.
 */
package ro.dalvetec.db.nxd.berkeley;

import com.sleepycat.db.DatabaseException;
import com.sleepycat.db.Environment;
import com.sleepycat.db.ErrorHandler;
import com.sleepycat.db.PanicHandler;
import com.sleepycat.db.RunRecoveryException;
import com.sleepycat.dbxml.XmlContainer;
import com.sleepycat.dbxml.XmlDocument;
import com.sleepycat.dbxml.XmlDocumentConfig;
import com.sleepycat.dbxml.XmlException;
import com.sleepycat.dbxml.XmlManager;
import com.sleepycat.dbxml.XmlQueryContext;
import com.sleepycat.dbxml.XmlQueryExpression;
import com.sleepycat.dbxml.XmlResults;
import com.sleepycat.dbxml.XmlTransaction;
import com.sleepycat.dbxml.XmlUpdateContext;
import com.sleepycat.dbxml.XmlValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.db.DBUrlUtil;
import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.exceptions.DBConnectorException;
import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.exml.options.Options;
import ro.dalvetec.xml.transformer.ErrorListBuilder;
import ro.dalvetec.xml.transformer.StringResultXQueryConnector;

/**
 * Session working on a Berkeley DB XML environment.
 */
public class BerkeleySession extends AbstractBerkeleySession implements StringResultXQueryConnector {
  
  /** Logger for logging */
  private static Logger logger  = Logger.getLogger(BerkeleySession.class.getName());
  
  /**
   * Shared by errorHandler, which appends environment messages, and validateQuery, which clears it
   * before preparing and then reports whatever it holds, so environment errors raised during
   * preparation are returned together with the parse error.
   */
  ErrorListBuilder errorCollector = new ErrorListBuilder(null,"Berkeley DBXML",null);
  
  /**
   * The Berkeley DB environment
   */
  private BerkeleyEnvironment environment = null;
  
  /**
   * The Berkeley DB XML manager
   */
  private XmlManager xmlManager = null;
  
  /**
   * Collects the errors reported by Berkeley DB.
   */
  private ErrorHandler errorHandler = new ErrorHandler() {
    // Called by the environment for each error it reports; the message is only queued here, so it
    // is seen when validateQuery next reads errorCollector.
    public void error(Environment env, String errorPrefix, String message) {
      errorCollector.getErrors().add(new DocumentPositionedInfo(0, message));
    }
  };
  
  /**
   * Constructs a BerkeleySession.
   *
   * @param sessionInfo the session information
   * @param operationProvider the operation provider
   * @throws DBConnectorException if the Berkeley environment cannot be created
   */
  public BerkeleySession(ro.dalvetec.db.DBConnectionInfo sessionInfo, ro.dalvetec.db.factory.ConnectionFactory operationProvider) throws DBConnectorException{
    // The superclass must be set up first because later methods read getSessionInfo(), messages
    // and the dialogs provider from it.
    super(sessionInfo, operationProvider);
    
    try {
      // The panic handler only logs most panics; a RunRecoveryException becomes
      // BerkeleyInternalError, an Error, so it passes over the XmlException and DatabaseException
      // handlers and reaches the dedicated catch blocks below.
      environment = new BerkeleyEnvironment(
          sessionInfo,
          errorHandler,
          new PanicHandler() {
            public void panic(Environment env, DatabaseException dbe) {
              logger.error("PANIC HANDLER " + dbe.getMessage() + " Env " + env);
              if (dbe instanceof RunRecoveryException){
                throw new BerkeleyInternalError();
              }
            }
          });
      
      // This is the manager owned by the environment, so it stops being usable once closeConnector
      // closes the environment.
      xmlManager = environment.getXmlManager();
      
    } catch (DatabaseException dbe) {
      // Environment setup failures, including a missing or invalid home directory, reach the
      // caller as DBConnectorException with the same message.
      throw new DBConnectorException(dbe.getMessage());
    }
  }
  
  /**
   * Any failure while closing the environment, Error included, is only logged so that
   * super.closeConnector() still runs.
   */
  public void closeConnector() {
    
    // Close the Berkeley environment.
    try {
      environment.close();
    } catch (DatabaseException e) {
      logger.error(e,e);
    } catch (Throwable e) {
      logger.error(e,e);
    }
    
    super.closeConnector();
  }

  
  /**
   * Reads a whole document as bytes: containers.get(0) names the container and documentName the
   * document, both passed through URLUtil.uncorrect first. The locator must carry a non-empty
   * containers list, which createNXDLocator sets only for paths containing '/'.
   */
  public Object getResource(BerkeleyLocator nxdLocator) throws DBConnectorException {
    
    XmlContainer container = null;
    String resourcename = URLUtil.uncorrect((String) nxdLocator.containers.get(0));
    String documentname = URLUtil.uncorrect(nxdLocator.documentName);
    
    try {
      container = xmlManager.openContainer(resourcename);
      
      XmlDocumentConfig conf = new XmlDocumentConfig();
      // Lazy documents fetch content on demand, so getContent below has to run while the container
      // is still open, before the finally block closes it.
      conf.setLazyDocs(true);
      XmlDocument dbDoc = container.getDocument(documentname, conf);
      
      byte[] content = dbDoc.getContent();
      dbDoc.delete();
      return content;
 
    } catch (XmlException e) {
      throw new DBConnectorException(e.getMessage());
    } catch (BerkeleyInternalError bie){
      if (logger.isDebugEnabled()){
        logger.debug(bie,bie);
      }
      // The container is not released after an internal error.
      container = null;
      throw new DBConnectorException(bie.getMessage());
    } finally{
      if (container != null){
        // A failure in close is ignored so that delete still releases the container handle.
        try {
          container.close();
        } catch (XmlException e) {
        }
        container.delete();
      }
    }
  }

  public void checkRawConnection(Object rawConnection) throws DBConnectorException {
    //does nothing here. No check is being made
  }

  /**
   * Lists the containers in the home directory: the filter keeps names whose text after the last
   * '.' is bdbxml or dbxml, ignoring case (for example "orders.BDBXML"), and each match is kept
   * only if the manager reports it as a container. listFiles gives null when the home is not a
   * readable directory, which yields an empty list; the first XmlException stops the whole
   * listing.
   */
  public List getInternalList(boolean loadFromCache) throws DBConnectorException, ro.dalvetec.db.core.DBOperationException {
    
    List collectionList = new ArrayList();
    
    File envDir = new File(getSessionInfo().getHome());
    File[] childfiles = envDir.listFiles(new FileFilter() {
      public boolean	accept(File pathname) {
      String[] extensions = new String[]{"bdbxml","dbxml"};
        String ext = pathname.getName().substring(pathname.getName().lastIndexOf('.') + 1);
        
        //Filter only the berkeley xml containers and not the auxiliary files
        for(int i = 0; i < extensions.length; i++){
          if (ext.equalsIgnoreCase(extensions[i])){
              return true;
          }
        }
        return false;
      }
    });
    
    if (childfiles != null){
      for(int i = 0; i< childfiles.length; i++){
        try {
          // A non-zero result from existsContainer means the file is a container; the absolute
          // path is used so the check does not depend on the working directory.
          if (xmlManager.existsContainer(childfiles[i].getAbsolutePath()) != 0) {
            BerkeleyContainer berkeleyContainer = new BerkeleyContainer(
                this,
                childfiles[i].getName());
            
            /**
             * Explicitly set the session on the container.
             */
            berkeleyContainer.setSession(this);
            collectionList.add(berkeleyContainer);
          }
        } catch (XmlException e) {
          if (logger.isDebugEnabled()){
            logger.debug(e,e);
          }
          throw new DBConnectorException(e.getMessage());
        }
      }
    }
    
    return collectionList;
  }

  public Object evaluateSQL(String sqlQuery, String resultRoot, HashMap parameterList) throws TransformerException {
    return null;
  }
  
  public static DocumentPositionedInfo getDPIFromBerkeleyError(final String message, String verboseMsg, String systemId){
    
    DocumentPositionedInfo dpi = new DocumentPositionedInfo(2, message);
    
    if (message != null){
      int lineIndex = message.indexOf( ", line ");
      int columnIndex = message.indexOf(", column ");
      if ((lineIndex != -1) && (columnIndex != -1)) {
        try {
          int line = Integer.parseInt(message.substring(
              lineIndex + 7, columnIndex));
          int column = Integer.parseInt(message.substring(
              columnIndex + 9).trim());
          dpi.setLine(line);
          dpi.setColumn(column);
        } catch (NumberFormatException nfe){
          if (logger.isDebugEnabled()){
            logger.debug(nfe.getMessage());
          }
        }
      }
    }
    if (systemId != null){
      dpi.setSystemID(systemId);
    }
    
    if (!verboseMsg.equals("")){
      dpi.setMessage(message +" ("+verboseMsg+")");
    }
    
    dpi.setFromEngine(true);
    return dpi;
  }
  
  /**
   * Copies the message and position into a TransformerException locator so the caller can point at
   * the failing line and column.
   */
  private TransformerException toTransformerException(DocumentPositionedInfo dpi){
    TransformerException te = new TransformerException(dpi.getMessage());
    te.setLocator(new ro.dalvetec.xml.transformer.PositionedSourceLocator(
        dpi.getLine(),
        dpi.getColumn(),
        dpi.getSystemID()));
    return te;
  }
  
  /**
   * Prepares the query in a new context, binds each parameter as a string XmlValue (values must be
   * Strings), runs it either on an in-memory document built from xmlDoc or with no context item,
   * and joins the string form of every result with no separator. resultRoot serves only as the
   * system id in error positions. Each XmlValue is kept in resultsList so the finally block can
   * delete it.
   */
  public String evaluateXQuery(String xQuery, String resultRoot, HashMap paramsList,String xmlDoc, String xmlDocId) throws TransformerException {
    XmlQueryContext dbContext = null;
    XmlQueryExpression dbQuery = null;
    XmlResults results = null;
    XmlDocument doc = null;
    List resultsList = new ArrayList();
    boolean exceptionThrown = false;
    
    try {
      dbContext = xmlManager.createQueryContext();
      dbQuery = xmlManager.prepare(xQuery, dbContext);
      
      if (paramsList != null){
        Set paramIDList = paramsList.keySet();
        Iterator variableIter = paramIDList.iterator();
      
        while (variableIter.hasNext()) {
          String paramKey = (String) variableIter.next();
          Object paramValue = paramsList.get(paramKey);
          dbContext.setVariableValue(paramKey, new XmlValue((String) paramValue));
        }
      }
      
      StringBuffer resultOutput = new StringBuffer();
      
      // A null or empty xmlDoc means the query runs with no context document.
      if (xmlDoc != null && !"".equals(xmlDoc)){
        doc = xmlManager.createDocument();
        
        doc.setContent(xmlDoc);
        if (xmlDocId != null){
          /**
           * This is the document Id used in the xquery.
           * document('documentId')/..
           */
          doc.setName(xmlDocId);
        }
      }
      
      if (doc != null){
        results = dbQuery.execute(new XmlValue(doc), dbContext);
      } else {
        results = dbQuery.execute(dbContext);
      }
      
      
      // Get the user's preference regarding transformer output
      boolean format = Options.getInstance().getBooleanProperty("xquery.format.transformer.output",
                                        true);
      
      XmlValue value = null;
      
      // next() returns null once the results are exhausted.
      while((value = results.next()) != null){
        String asString = value.asString();
        resultOutput.append(asString);
        resultsList.add(value);
      }

      // With the option on, the joined text is passed to PrettyPrinter.formatIfWellFormed; when
      // off, it is returned exactly as concatenated.
      if (format) {
        return ro.dalvetec.exml.editor.xmleditor.prettyprint.PrettyPrinter.formatIfWellFormed(resultOutput.toString());
      } else {
        return resultOutput.toString();
      }
    } catch (XmlException xe){
      // The location is parsed from the engine message and the code description is appended, for
      // example "... (Error parsing an XQuery expression)".
      throw (
          toTransformerException(getDPIFromBerkeleyError(xe.getMessage(),getErrorMessage(xe), resultRoot))
      );
    } catch (BerkeleyInternalError bie){
      if (logger.isDebugEnabled()){
        logger.debug(bie,bie);
      }
      // Only an internal error sets this flag, so after an XmlException the finally block still
      // deletes every handle.
      exceptionThrown = true;
      throw new TransformerException(
          bie.getMessage()
      );
    } finally {
      /**
       * Release the transient Berkeley resources, unless an internal
       * error occurred.
       */
      if (!exceptionThrown){
        if (doc != null){
          doc.delete();
        }
        Iterator resultsListIterator = resultsList.iterator();
        while (resultsListIterator.hasNext()){
            ((XmlValue)resultsListIterator.next()).delete();
        }
      
        if (results != null){
          results.delete();
        }
      
        if (dbQuery != null){
          dbQuery.delete();
        }
        if (dbContext != null){
          dbContext.delete();
        }
      }
    }
  }
  
  /**
   * Only prepares the query, never runs it. The error list is cleared first so earlier errors do
   * not carry over; the method returns true when no error was collected and otherwise throws
   * ErrorListException with the collected list, so it never returns false.
   */
  public boolean validateQuery(String xquery, String resultRoot) throws ro.dalvetec.exml.editor.xmleditor.ErrorListException {
    
    XmlQueryContext dbContext = null;
    XmlQueryExpression dbQuery = null;
    
    boolean exceptionThrown = false;
    
    try{
      errorCollector.getErrors().clear();
      dbContext = xmlManager.createQueryContext();
      dbQuery = xmlManager.prepare(xquery, dbContext);
    } catch (XmlException xe){
      errorCollector.getErrors().add(
          getDPIFromBerkeleyError(xe.getMessage(), getErrorMessage(xe), resultRoot)
      );
    }  catch (BerkeleyInternalError bie){
      if (logger.isDebugEnabled()){
        logger.debug(bie,bie);
      }
      exceptionThrown = true;
      // An internal error is reported as a list entry positioned at resultRoot rather than thrown.
      errorCollector.getErrors().add(
          new DocumentPositionedInfo(3, bie.getMessage(), resultRoot)
      );
    }  finally {
      /**
       * Release the transient Berkeley resources, unless an internal
       * error occurred.
       */
      if (!exceptionThrown){
        if (dbContext != null){
          dbContext.delete();
        }
        if (dbQuery != null){
          dbQuery.delete();
        }
      }
    }
    
    List xqueryErrors = errorCollector.getErrors();
    if (xqueryErrors.isEmpty()){
      //No errors
      return true;
    } else {
      throw new ro.dalvetec.exml.editor.xmleditor.ErrorListException(xqueryErrors);
    }
  }
  
  /**
   * Returns the description of the error code of the exception.
   *
   * @param e the exception
   */
  private String getErrorMessage(XmlException e) {
    // Maps an error code to a short description; codes not listed give "", which
    // getDPIFromBerkeleyError treats as no extra text to append.
    String exceptionMessage = "";
    int errorCode = e.getErrorCode();

    switch (errorCode) {

    case 0:
      exceptionMessage = "Internal system error";
      break;

    case XmlException.DOCUMENT_NOT_FOUND:
      exceptionMessage = "Named document not found";
      break;

    case XmlException.DATABASE_ERROR:
      exceptionMessage = "Unmapped error from the Berkeley DB "
          + "database layer";
      break;

    case 9:
      exceptionMessage = "No binding for referenced variable";
      break;

    case 10:
      exceptionMessage = "Attempt to add an XmlValue object to "
          + "a lazy result set";
      break;

    case 15:
      exceptionMessage = "Library version and database version are "
          + "not compatible";
      break;

    case XmlException.INDEXER_PARSER_ERROR:
      exceptionMessage = "Error while parsing a document for indexing";
      break;

    case XmlException.QUERY_PARSER_ERROR:
      exceptionMessage = "Error parsing an XQuery expression";
      break;

    case XmlException.QUERY_EVALUATION_ERROR:
      exceptionMessage = "Error evaluating an XQuery expression";
      break;

    case XmlException.TRANSACTION_ERROR:
      exceptionMessage = "Invalid operation on XmlTransaction";
      break;

    case 2:
      exceptionMessage = "Container is closed and operation requires an"
          + " open Container";
      break;

    case 7:
      exceptionMessage = "Error while parsing a document for querying";
      break;

    case 1:
      exceptionMessage = "Container is open and operation requires a closed"
          + " Container";
      break;

    case XmlException.CONTAINER_EXISTS:
      exceptionMessage = "Container exists";
      break;

    case XmlException.CONTAINER_NOT_FOUND:
      exceptionMessage = "Requested container could not be found";
      break;

    case 13:
      exceptionMessage = "Requested index either not valid or not found";
      break;

    case XmlException.UNIQUE_ERROR:
      exceptionMessage = "Violation of uniqueness constraint on an index";
      break;

    case 20:
      exceptionMessage = "Out of memory error";
      break;
      
    case XmlException.INVALID_VALUE:
      exceptionMessage = "An invalid parameter value was passed to an interface";
      break;

    default:
      break;
    }

    return exceptionMessage;

  }
  
  /**
   * Asks for a container name; null or empty input is logged and gives false. On success the new
   * container is closed and deleted at once, because only its existence is needed and
   * getInternalList finds it again. Any failure is shown to the user and gives false.
   */
  public boolean addContainer() {
      
      /**
       * Add a new Berkeley XML container to this session
       */
      String inputValue = getDialogsProvider().showInputDialog(
      messages.getString("Enter_container_name"),
      null,
      null);
    if (inputValue != null && !"".equals(inputValue)) {
        
      try {
        /**
         * If no known extension is provided, .bdbxml is used
         */
        String containerExt = ".dbxml";
        String berkeleyContainerExt = ".bdbxml";
        // The extension test is case-sensitive: "orders" becomes "orders.bdbxml", "orders.dbxml"
        // is kept, "orders.xml" and "orders.DBXML" become "orders.bdbxml", and "v1.2" becomes
        // "v1.bdbxml".
        int dotIndex = inputValue.lastIndexOf('.');
        if (dotIndex == -1){
          inputValue += berkeleyContainerExt;
        } else if (!inputValue.substring(dotIndex).equals(containerExt) &&
            !inputValue.substring(dotIndex).equals(berkeleyContainerExt)){
          inputValue = inputValue.substring(0,dotIndex) + berkeleyContainerExt;
        }
        
        XmlContainer newContainer = xmlManager.createContainer(inputValue);
        
        if (newContainer != null) {
            newContainer.close();
            newContainer.delete();
          return true;
        } else {
            this.presentMessage(
                new DBMessage(2,
                    "Could not create container.", this.toString()));

          return false;
        }
      } catch (BerkeleyInternalError bie){
        if (logger.isDebugEnabled()){
          logger.debug(bie,bie);
        }
          this.presentMessage(
              new DBMessage(2,
                  bie.getMessage(), "Berkeley XML DB"));
        return false;
      } catch (Exception ex) {
        if (logger.isDebugEnabled()){
          logger.debug(ex,ex);
        }
        this.presentMessage(new DBMessage(ex, messages.getString("Add_container")));
        return false;
      }

    }
    if (logger.isDebugEnabled()){
      logger.debug("Invalid new collection name: " + inputValue);
    }
    return false;
  }
  
  public void addResource(BerkeleyLocator nxdLocator, Object resource) throws DBConnectorException {
    return;
  }

  /**
   * Collects all writes in memory; nothing reaches the database until close, which in one
   * transaction opens the container, fetches the document by name, replaces its content and
   * updates it, so close changes an existing document rather than adding one.
   */
  private class BerkeleyOutputStream extends ro.dalvetec.basic.io.BreakableOutputStream {
    private BerkeleyLocator target;
    private ByteArrayOutputStream buffer;
    public BerkeleyOutputStream(BerkeleyLocator nxdLocator){
      super(new ByteArrayOutputStream());
      // Keeps a typed reference to the same buffer given to the superclass so close can read the
      // written bytes.
      buffer = (ByteArrayOutputStream) out;
      target = nxdLocator;
    }
      
    public void close() throws IOException {
      XmlTransaction txn = null;
      XmlContainer container = null;
      XmlDocument dbDoc = null;
      boolean exceptionThrown = false;
      XmlUpdateContext updateContext = null;
      try {

        txn = xmlManager.createTransaction();
          
        container = xmlManager.openContainer(txn,URLUtil.uncorrect(target.containers.get(0).toString())); // active container
        dbDoc = container.getDocument(txn, URLUtil.uncorrect(target.documentName)); //get a document by name
        dbDoc.setContent(buffer.toByteArray());
          
        updateContext = xmlManager.createUpdateContext();
        container.updateDocument(txn, dbDoc, updateContext);
        
        // Commit happens only after the update succeeds; on an XmlException the transaction is
        // aborted instead.
        txn.commit();

      } catch (XmlException dbe) {
        if (logger.isDebugEnabled()){
          logger.debug(dbe, dbe);
        }
        if (txn != null){
          try {
            // A failure while aborting is only logged, so the caller gets the original error
            // message.
            txn.abort();
          } catch (XmlException e) {
            if (logger.isDebugEnabled()){
              logger.debug(e, e);
            }
          }
        }
        throw new IOException(dbe.getMessage());
      } catch (BerkeleyInternalError bie){
        if (logger.isDebugEnabled()){
          logger.debug(bie,bie);
        }
        exceptionThrown = true;
        throw new IOException(bie.getMessage());
      } finally{
        // After an internal error the handles are left as they are; otherwise document, update
        // context, transaction and container are each released, the container closed before its
        // handle is deleted.
        if (!exceptionThrown){
          //close datacontainer
          if (dbDoc != null){
            dbDoc.delete();
          }
          if (updateContext != null){
            updateContext.delete();
          }
          if (txn != null){
            txn.delete();
          }
          
          if (container != null){
            try {
              container.close();
            } catch (XmlException e) {
            }
            container.delete();
          }
        }
      }
      // Reached only when the update committed, because both catch blocks rethrow.
      super.close();
    }
    
  }

  /**
   * Loads the whole document through getResource and serves it from memory; DBConnectorException
   * is rethrown as IOException with the same message.
   */
  public InputStream getInputStream(BerkeleyLocator nxdLocator) throws IOException {
    try {
      return new ByteArrayInputStream((byte[])getResource(nxdLocator));
    } catch (DBConnectorException e) {
      if (logger.isDebugEnabled()){
        logger.debug(e, e);
      }
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Each call gets a separate buffer, and each stream commits its own transaction when closed.
   */
  public OutputStream getOutputStream(BerkeleyLocator nxdLocator) throws IOException {
    return new BerkeleyOutputStream(nxdLocator);
  }
  
  public boolean isConnected() {
    return true;
  }

  public void removeResource(BerkeleyLocator nxdLocator) throws DBConnectorException {
    /**
     * TODO: Implement the resource remove
     */
  }

  public void saveResource(BerkeleyLocator resourceLocator, String resourceContent) throws DBConnectorException {
  }

  /**
   * Splits at the last '/': "orders.bdbxml/a/b.xml" gives container "orders.bdbxml/a" and document
   * "b.xml". A path without '/' leaves containers and documentName as the constructor set them.
   */
  public BerkeleyLocator createNXDLocator(String resourcePath) {
    BerkeleyLocator berkeleyLocator = new BerkeleyLocator(resourcePath);
    int contPathIndex = resourcePath.lastIndexOf('/');
    
    if (contPathIndex != -1){
      List pathList = new ArrayList();
      pathList.add(resourcePath.substring(0, contPathIndex));
      berkeleyLocator.containers = pathList;
      berkeleyLocator.documentName = resourcePath.substring(contPathIndex + 1);
    }
    return berkeleyLocator;
  }

  public URL createResourceURL(BerkeleyLocator nxdLocator) {
    try {
      // The URL path is the first container, a '/', then the document name; on failure the user
      // sees a message and null is returned.
      URL resourceURL = DBUrlUtil.createURL(getSessionInfo(),
                            nxdLocator.containers.get(0)+"/"+nxdLocator.documentName);
      if (logger.isDebugEnabled()) {
        logger.debug("Url created for resource: " + resourceURL.toString());
      }
      return resourceURL;
    } catch (MalformedURLException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Malformed URL :", e);
      }
      this.presentMessage(
         new DBMessage(2,
             "Could not create a custom URL for locator "
             + nxdLocator + " "
             + e.getMessage(), connectorName.toString()));
      return null;
    }

  }
  
  public XmlManager getBerkeleyXMLManager() {
    return xmlManager;
  }

  /**
   * @return The Berkeley DB XML query functions, for content completion.
   */
  public ro.dalvetec.db.nxd.BuiltInFunctionProvider getBuiltInFunctionProvider() {
    // Created on first request and reused afterwards.
    if (builtInFunctionProvider == null) {
      builtInFunctionProvider = new BerkeleyDbXmlFunctions();
    }
    return builtInFunctionProvider;
  }

   /**
    * Returns the Berkeley XML DB specific action for the specified
    * action class.
    * The only specific action is adding a Berkeley XML DB container.
    */
  public ro.dalvetec.db.actions.BerkeleyAction getAction(Class actionClass){
    // Only CreateContainerAction has a session-specific implementation; every other action class
    // is delegated to the superclass.
    if (ro.dalvetec.db.actions.CreateContainerAction.class.equals(actionClass)){
      return new AddContainerAction();
    }
    return super.getAction(actionClass);
  }
  
  
  /**
   * Direct container creation action
   */
  private class AddContainerAction implements ro.dalvetec.db.actions.CreateContainerAction{

    /**
     * Holds the result of the latest run; false until run has been called.
     */
    private boolean done = false;

    /*
     * @see ro.dalvetec.db.actions.BerkeleyAction#getId()
     */
    public int getId() {
      // The value 6 is this action's identifier within ro.dalvetec.db.actions.BerkeleyAction.
      return 6;
    }

    
    /*
     * @see ro.dalvetec.db.actions.BerkeleyAction#getTitle()
     */
    public String getTitle() {
      return messages.getString("Add_container");
    }

    /*
     * @see ro.dalvetec.db.actions.BerkeleyAction#run()
     */
    public void run() {
      // Runs the whole dialog and creation flow of addContainer and records whether a container
      // was created.
      done = addContainer();
    }

    /*
     * @see ro.dalvetec.db.actions.BerkeleyAction#isDone()
     */
    public boolean isDone() {
      return done;
    }
  }

}
