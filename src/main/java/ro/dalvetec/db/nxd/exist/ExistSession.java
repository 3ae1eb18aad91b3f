/*
 * Connects a database layer to an eXist XML:DB server. It builds the driver Database from the
 * connection info, opens collections by URI and credentials, and walks a locator's path tokens to
 * reach, or create, collections and resources. Reads return the stored content as a stream. Writes
 * are buffered in memory and stored only when the stream is closed. XQuery text is compiled and
 * run on the session collection through an inner executor that sets parameters, indentation and
 * module load path first and resets them afterwards, and server errors are turned into messages
 * with line, column and source. setSessionInfo must run before any collection access, because it
 * supplies the base URL and the Database that getCollection uses.
 */
package ro.dalvetec.db.nxd.exist;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.exist.util.MimeTable;
import org.exist.util.MimeType;
import org.exist.xmldb.AbstractRemoteResource;
import org.exist.xmldb.RemoteXPathQueryService;
import org.exist.xmldb.UserManagementService;
import org.exist.xmldb.XmldbURI;
import org.exist.xquery.XPathException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.CompiledExpression;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.CollectionManagementService;
import org.xmldb.api.modules.XMLResource;

import ro.dalvetec.annotations.obfuscate.SkipLevel;
import ro.dalvetec.annotations.obfuscate.SkipObfuscate;
import ro.dalvetec.basic.io.BreakableOutputStream;
import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.basic.util.NumberParserUtil;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.DBUrlUtil;
import ro.dalvetec.db.core.DBOperationException;
import ro.dalvetec.db.core.ErrorMessage;
import ro.dalvetec.db.exceptions.DBConnectorException;
import ro.dalvetec.db.factory.ConnectionFactory;
import ro.dalvetec.db.nxd.BuiltInFunctionProvider;
import ro.dalvetec.db.nxd.NXDConnector;
import ro.dalvetec.db.nxd.NXDLocator;
import ro.dalvetec.db.nxd.NXDURLConnection;
import ro.dalvetec.db.nxd.query.QueryExecutionException;
import ro.dalvetec.db.nxd.query.QueryResultSet;
import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.evaluation.logging.EvaluationLogger;
import ro.dalvetec.exml.editor.xmleditor.ErrorListException;
import ro.dalvetec.exml.editor.xmleditor.transform.ParamDescriptor;
import ro.dalvetec.exml.options.Options;
import ro.dalvetec.net.protocol.http.ConnectionContext;
import ro.dalvetec.net.protocol.http.ConnectionMode;
import ro.dalvetec.xml.transformer.ErrorListBuilder;
import ro.dalvetec.xml.transformer.PositionedSourceLocator;
import ro.dalvetec.xml.transformer.XQueryConnector;

@SkipObfuscate(classes = SkipLevel.NOT_SPECIFIED, fields = SkipLevel.NOT_SPECIFIED, methods = SkipLevel.PUBLIC)
public class ExistSession extends NXDConnector
  implements XQueryConnector
{
  /**
   * Version prefixes compared against the string returned by system:get-version() in
   * isVersion1_5OrNewer.
   */
  public static final String VERSION_1_4 = "1.4";
  public static final String VERSION_1_5 = "1.5";
  public static final String VERSION_2_0 = "2.0";
  /**
   * Copied from the connection URL in setSessionInfo; getResource appends "/db" to it to open the
   * root collection.
   */
  private String baseUrl;
  /**
   * Loaded by reflection in createDatabase, so the eXist driver only has to be present at run
   * time.
   */
  private static final String DATABASE_DRIVER_CLASS = "org.exist.xmldb.DatabaseImpl";
  private static final Logger log = LoggerFactory.getLogger(ExistSession.class.getName());
  /**
   * Maps file names to MIME types, which decide the kind of resource created for a new file.
   */
  private MimeTable mimeTable = MimeTable.getInstance();
  /**
   * Set by setSessionInfo. If the driver cannot be created, it keeps its previous value, and while
   * it is null every getCollection call throws "No database was created".
   */
  private Database database;

  public ExistSession(DBConnectionInfo connectionInfo, ConnectionFactory connectionFactory)
    throws DBConnectorException
  {
    super(connectionInfo, connectionFactory);
  }

  /**
   * Lookup-only variant: it creates nothing and returns null when a collection or the resource is
   * absent.
   */
  public Object getResource(NXDLocator locator)
    throws DBConnectorException
  {
    return getResource(locator, false);
  }

  /**
   * Opens baseUrl + "/db", with credentials only when a username is set, then descends one child
   * collection per path token, skipping the first token. For example, tokens [db, a, b] and the
   * name x.xml lead to /db, then a, then b, then getResource("x.xml"). With createIfNecessary,
   * missing collections are made through CollectionManagementService and a missing resource gets a
   * type from the mime table. The result is null when a collection stays missing, and XML:DB
   * failures become DBConnectorException.
   */
  public Object getResource(NXDLocator locator, boolean createIfNecessary)
    throws DBConnectorException
  {
    Object result = null;
    try
    {
      Collection currentCollection = null;
      if (this.getSessionInfo().getUsername() != null)
        currentCollection = this.getCollection(this.baseUrl + "/db", this.getSessionInfo().getUsername(), this.getSessionInfo().getPassword());
      else {
        currentCollection = this.getCollection(this.baseUrl + "/db", null, null);
      }

      // Starts at index 1 because the walk already begins at the /db collection opened above.
      for (int i = 1; i < locator.pathTokens.size(); ++i)
      {
        String pathToken = locator.pathTokens.get(i);
        Collection collection = currentCollection.getChildCollection(pathToken);
        if (collection == null)
        {
          if (log.isDebugEnabled()) {
            log.debug("Couldn't find root for " + pathToken);
          }
          if (createIfNecessary)
          {
            XmldbURI uri = XmldbURI.create(pathToken);
            CollectionManagementService collMgtSrv = (CollectionManagementService)currentCollection.getService("CollectionManagementService", "1.0");

            collection = ExistCollectionUtil.createCollection(collMgtSrv, uri);
          }

          // Reached both when creation is not requested and when ExistCollectionUtil returns no
          // collection; the lookup then ends with null.
          if (collection == null) {
            return null;
          }
        }

        currentCollection = collection;
      }

      Resource foundResource = currentCollection.getResource(locator.getResourceName());
      if ((foundResource == null) && (createIfNecessary))
      {
        MimeType contentType = getContentType(locator.getResourceName());
        // Unknown suffixes and types without an XML:DB mapping are both stored as binary
        // resources.
        if ((contentType == null) || (contentType.getXMLDBType() == null))
        {
          if (log.isDebugEnabled()) {
            log.debug("\nFile " + locator.getResourceName() + " has an unknown suffix. Assuming binary type.\n");
          }

          contentType = MimeType.BINARY_TYPE;
        }
        foundResource = ExistResourceUtil.createResource(currentCollection, locator.getResourceName(), contentType);
      }

      result = foundResource;
    }
    catch (XMLDBException e)
    {
      if (log.isDebugEnabled()) {
        log.debug(e.toString(), e);
      }
      throw new DBConnectorException(e, this);
    }
    return result;
  }

  /**
   * Besides storing the info in the superclass, it records the base URL and rebuilds the driver
   * with the SSL flag. A failure is shown as a message rather than thrown, so callers find out
   * only when later collection access fails.
   */
  @Override
  public void setSessionInfo(DBConnectionInfo connectionInfo)
  {
    super.setSessionInfo(connectionInfo);
    this.baseUrl = connectionInfo.getURL();
    try
    {
      this.database = createDatabase(connectionInfo.isSslEnabled());
    } catch (DBConnectorException ex) {
      presentMessage(new ErrorMessage(ex, null));
    }
  }

  /**
   * Creates a fresh driver instance with the "create-database" and "ssl-enable" properties set. A
   * missing driver class is rethrown as NoClassDefFoundError. Any other failure is wrapped with
   * the help key "configure-exist-datasource".
   */
  private static Database createDatabase(boolean enableSSL)
    throws DBConnectorException
  {
    try
    {
      Class cl = Class.forName(DATABASE_DRIVER_CLASS);
      Database database = (Database)cl.newInstance();
      database.setProperty("create-database", "true");
      database.setProperty("ssl-enable", enableSSL ? "true" : "false");
      return database;
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug(e.toString(), e);
      }
      throw new DBConnectorException("Failed to initialize database driver: " + e.getMessage(), "configure-exist-datasource");
    }
  }

  /**
   * The flag is not read. The list holds one ExistCollection that wraps the session's initial
   * collection, which openSessionCollection resolves from the URL plus the initial database.
   */
  public List getInternalList(boolean deep)
    throws DBOperationException, DBConnectorException
  {
    Vector collections = new Vector();
    try
    {
      Collection currentCollection = openSessionCollection();
      if (currentCollection == null) {
        return null;
      }
      ExistCollection collNode = new ExistCollection(currentCollection, this);
      collNode.setSession(this);
      collections.add(collNode);
      return collections;
    }
    catch (XMLDBException e)
    {
      // The message falls back in order: the cause's message, then the exception's own message,
      // then a generic text naming the exception class.
      String message = e.getMessage();

      if (e.getCause() != null) {
        message = e.getCause().getMessage();
      }

      if ((message == null) || (message.length() == 0)) {
        message = "Problem encountered while trying to load collection in Exist driver:" + e.getClass();
      }

      throw new DBConnectorException(message, e);
    }
  }

  public void checkRawConnection(Object conn)
    throws DBConnectorException
  {
  }

  @Override
  public String getXPathExpression()
  {
    return null;
  }

  public boolean isConnected()
  {
    return false;
  }

  /**
   * Turns XInclude expansion off on the parent collection so the raw stored content is returned,
   * and restores the previous setting in the finally block, even on the early return for remote
   * resources. Remote resources are streamed and wrapped in ResourceInputStream. Other resources
   * are read whole: XML content as a String encoded in UTF-8, anything else as a byte array. A
   * missing resource ends in an IOException with the full path.
   */
  public InputStream getInputStream(NXDLocator locator)
    throws IOException
  {
    try
    {
      InputStream inputStream = null;

      Resource resource = (Resource)getResource(locator);
      if (resource != null)
      {
        String expandProp = resource.getParentCollection().getProperty("expand-xincludes");

        try
        {
          resource.getParentCollection().setProperty("expand-xincludes", "no");

          if ((resource instanceof AbstractRemoteResource)) {
            inputStream = ((AbstractRemoteResource)resource).getStreamContent();
            if (inputStream != null) {
              inputStream = new ResourceInputStream(inputStream, resource);
            }
            return inputStream;
          }
          else
          {
            Object obj = resource.getContent();
            ByteArrayInputStream result = null;
            if (ExistResourceUtil.isXMLResource(resource))
              result = new ByteArrayInputStream(((String)obj).getBytes("UTF-8"));
            else {
              result = new ByteArrayInputStream((byte[])obj);
            }
            inputStream = result;
          }

        }
        finally
        {
          // An unset property is written back as "yes" rather than left unset.
          if (expandProp == null) expandProp = "yes";
          resource.getParentCollection().setProperty("expand-xincludes", expandProp);
        }

      }

      if (inputStream == null) {
        throw new IOException("Resource not found :" + locator.getFullPath());
      }

      return inputStream;
    }
    catch (DBConnectorException e) {
      throw new IOException(e.getMessage(), e);
    } catch (XMLDBException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * Unlocks only when hasUserLock reports a holder. A missing resource is silently ignored. Every
   * failure surfaces as IOException.
   */
  public void unlockResource(NXDLocator locator)
    throws IOException
  {
    try
    {
      Resource resource = (Resource)getResource(locator);
      if (resource != null) {
        UserManagementService userManagementService = (UserManagementService)resource.getParentCollection().getService("UserManagementService", "1.0");

        if (userManagementService.hasUserLock(resource) != null) try {
            userManagementService.unlockResource(resource);
          } catch (XMLDBException ex) {
            throw new IOException("Cannot unlock the resource " + ex.getMessage(), ex);
          }
      }
    }
    catch (DBConnectorException e) {
      throw new IOException(e.getMessage(), e);
    } catch (XMLDBException ex) {
      throw new IOException(ex.getMessage(), ex);
    }
  }

  /**
   * Nothing reaches the database until the returned stream is closed; see
   * ResourceOutputStream.close.
   */
  public OutputStream getOutputStream(NXDLocator locator)
    throws IOException
  {
    return new ResourceOutputStream(locator);
  }

  @Override
  public NXDLocator createNXDLocator(String path)
  {
    return new ExistLocator(path);
  }

  /**
   * Opens the session collection again just so it can close it. Any failure, including a missing
   * URL or username, is logged at debug level and swallowed, so the superclass close always runs.
   */
  @Override
  public void closeConnector()
  {
    try {
      Collection currentCollection = openSessionCollection();
      if (currentCollection != null)
        currentCollection.close();
    }
    catch (Throwable e)
    {
      if (log.isDebugEnabled())
        log.debug(e.toString(), e);
    }
    super.closeConnector();
  }

  /**
   * Joins every path token with '/' and then adds the resource name. For example, tokens [db, a]
   * and x.xml give "db/a/x.xml", which DBUrlUtil turns into a URL for this connection. A malformed
   * URL is shown as a message and the method returns null.
   */
  public URL createResourceURL(NXDLocator locator)
  {
    URL resourceURL = null;
    try {
      DBConnectionInfo connectionInfo = getSessionInfo();
      StringBuffer path = new StringBuffer();
      for (int i = 0; i < locator.pathTokens.size(); ++i) {
        path.append(locator.pathTokens.get(i)).append('/');
      }
      path.append(locator.getResourceName());
      resourceURL = DBUrlUtil.createURL(connectionInfo, path.toString());
    } catch (MalformedURLException e) {
      presentMessage(new ErrorMessage(e, null));
    }
    return resourceURL;
  }

  public Object evaluateSQL(String query, String systemID, HashMap paramMap)
    throws TransformerException
  {
    return null;
  }

  /**
   * Carries the message, line, column and system ID over into a SourceLocator. The cause is
   * attached only when an exception is given.
   */
  private TransformerException toTransformerException(DocumentPositionedInfo dpi, Exception e)
  {
    TransformerException transformerException = new TransformerException(dpi.getMessage());
    transformerException.setLocator(new PositionedSourceLocator(dpi.getLine(), dpi.getColumn(), dpi.getSystemID()));
    if (e != null) {
      transformerException.initCause(e);
    }

    return transformerException;
  }

  /**
   * Tries the "at line:" / "column:" form first and falls back to "at line " / "column ". For
   * example, "... at line: 3, column: 7]" leaves rest " 3, column: 7]", so the line text "3,"
   * gives 3 and "7]" gives 7. Values that cannot be parsed stay 0, so {0, 0} means no position was
   * found.
   */
  private int[] parseErrorPosition(String message)
  {
    int[] position = new int[2];
    String at = "at line:";
    String column = "column:";
    int atIndex = message.indexOf(at);
    if (atIndex == -1) {
      at = "at line ";
      column = "column ";
      atIndex = message.indexOf(at);
    }

    if (atIndex != -1) {
      String rest = message.substring(atIndex + at.length());
      int indexColumn = rest.indexOf(column);
      if (indexColumn != -1) {
        String line = rest.substring(0, indexColumn).trim().trim();
        if (line.endsWith(",")) {
          line = line.substring(0, line.length() - 1);
        }
        String column_value = rest.substring(indexColumn + column.length()).trim().trim();
        if (column_value.endsWith("]")) {
          column_value = column_value.substring(0, column_value.length() - 1);
        }
        try {
          position[0] = NumberParserUtil.parseInt(line);
        }
        catch (ro.dalvetec.basic.util.NumberFormatException numberFormatException)
        {
        }

        try {
          position[1] = NumberParserUtil.parseInt(column_value);
        }
        catch (ro.dalvetec.basic.util.NumberFormatException e)
        {
        }
      }
    }

    return position;
  }

  int[] parseInLinePosition(String message)
  {
    int[] position = new int[2];
    String in = "in line ";
    String column = ", column ";
    int atIndex = message.indexOf(in);
    if (atIndex != -1) {
      String rest = message.substring(atIndex + in.length());
      int indexColumn = rest.indexOf(column);
      int indexColon = rest.indexOf(":");
      if (indexColumn != -1) {
        String line = rest.substring(0, indexColumn).trim();
        try {
          position[0] = NumberParserUtil.parseInt(line);
        }
        catch (ro.dalvetec.basic.util.NumberFormatException numberFormatException)
        {
        }

        try {
          if (indexColon > 0)
            position[1] = NumberParserUtil.parseInt(rest.substring(indexColumn + column.length(), indexColon).trim());
        }
        catch (ro.dalvetec.basic.util.NumberFormatException e)
        {
        }
      }
    }

    return position;
  }

  /**
   * For "... source: /db/apps/m.xq]" it extracts "/db/apps/m.xq" and builds the full URL for this
   * connection. It returns null when the message is null, when the marker or a later ']' is
   * missing, or when the URL is malformed.
   */
  String extractSourceUrl(String message)
  {
    if (message != null) {
      int atIndex = message.indexOf("source: /db/");
      if (atIndex != -1) {
        int bracketIndex = message.indexOf(']', atIndex);
        if (bracketIndex != -1) {
          // Skips the "source: " label, keeping the path that starts with /db/
          String sourceUrl = message.substring(atIndex + 8, bracketIndex);
          try {
            return DBUrlUtil.createURL(getSessionInfo(), sourceUrl).toString();
          }
          catch (MalformedURLException e) {
            if (log.isDebugEnabled()) {
              log.debug("Could not extract source of the error due " + e.getMessage());
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Details come from ex itself when it is an XPathException, otherwise from its cause. With
   * neither, the result holds only ex's message. A source URL found in the message replaces
   * queryURL. Positions come from the XPathException, or from the message when they are missing.
   * The final message prefers the XPathException detail message over the cause's message.
   */
  DocumentPositionedInfo buildErrorInfo(Exception ex, String queryURL)
  {
    DocumentPositionedInfo dpi = new DocumentPositionedInfo(2, ex.getMessage());
    XPathException xPathException = null;

    Throwable cause = (ex instanceof XPathException) ? ex : ex.getCause();
    if (cause != null) {
      int line = -1;
      int column = -1;
      if (cause instanceof XPathException) {
        xPathException = (XPathException)cause;
        String message = xPathException.getMessage();
        String url = extractSourceUrl(message);
        if (url != null)
          queryURL = url;
        line = xPathException.getLine();
        column = xPathException.getColumn();
      }
      // Parsing runs when either value is missing. The parsed pair replaces both values only when
      // at least one parsed number is positive, and each value is then applied only when it is
      // positive.
      if ((line <= 0) || (column <= 0)) {
        int[] position = parseErrorPosition(cause.getMessage());
        if ((position[0] <= 0) && (position[1] <= 0)) {
          position = parseInLinePosition(cause.getMessage());
        }
        if ((position[0] > 0) || (position[1] > 0)) {
          line = position[0];
          column = position[1];
        }
      }
      if (line > 0) {
        dpi.setLine(line);
      }
      if (column > 0) {
        dpi.setColumn(column);
      }
      if (queryURL != null) {
        dpi.setSystemID(queryURL);
      }
      String excMessage = cause.getMessage();
      // A NoSuchMethodException in the text is reported as mismatched exist.jar versions between
      // client and server.
      if ((excMessage != null) && (excMessage.indexOf("NoSuchMethodException") != -1)) {
        excMessage = "Different exist.jar versions on local and remote sides : " + excMessage;
      }
      if ((cause instanceof XPathException)) {
        String detailMessage = ((XPathException)cause).getDetailMessage();
        if ((detailMessage != null) && (!detailMessage.isEmpty())) {
          excMessage = detailMessage;
        }
      }
      if (excMessage != null)
        dpi.setMessage(excMessage);
    }
    return dpi;
  }

  /**
   * Opens the URL followed by the initial database path. Unlike getResource, it requires a
   * non-empty URL and username, while the password may be null. It never returns null: an absent
   * collection raises INVALID_COLLECTION.
   */
  Collection openSessionCollection()
    throws XMLDBException
  {
    String baseURIOfDatabase = getSessionInfo().getURL();
    String username = getSessionInfo().getUsername();
    String baseCollection = getSessionInfo().getInitialDatabase();
    String password = getSessionInfo().getPassword();

    if ((baseURIOfDatabase == null) || ("".equals(baseURIOfDatabase)))
      throw new XMLDBException(ErrorCodes.UNKNOWN_ERROR, "eXist database XML:DB base URI not set.");
    if ((username == null) || ("".equals(username)))
      throw new XMLDBException(ErrorCodes.UNKNOWN_ERROR, "eXist database username not set.");
    if (log.isDebugEnabled()) {
      log.debug("Quering collection " + baseURIOfDatabase + "|" + baseCollection + "|" + username);
    }

    Collection col = getCollection(baseURIOfDatabase + baseCollection, username, password);

    if (log.isDebugEnabled()) {
      log.debug("Recognized collection " + col);
    }
    if (col == null) {
      throw new XMLDBException(ErrorCodes.INVALID_COLLECTION, "Collection:" + baseCollection + " not found !");
    }

    return col;
  }

  /**
   * Opens the session collection again on each call, so each query uses a fresh collection handle
   * and query service.
   */
  private ResourceSet executeQuery(String queryString, String queryURL, HashMap existParamsMap, InputStream docIS, String docName)
    throws XMLDBException
  {
    Collection col = openSessionCollection();
    return new QueryExecutor(col).execute(queryString, existParamsMap, docIS, docName, queryURL);
  }

  private void setModuleLoadPath(RemoteXPathQueryService queryService, String queryURL)
  {
    try
    {
      // For the editor's database URLs, modules are resolved relative to the query's own collection. For any
      // other URL, or none, they resolve from the database root.
      if ((queryURL != null) && (queryURL.startsWith(NXDURLConnection.PROTOCOL)))
      {
        String prefix = "xmldb:exist:///";
        NXDLocator locator = createNXDLocator(NXDURLConnection.parseUrl(new URL(queryURL)).path);
        queryService.setModuleLoadPath(prefix + locator.getCollectionPath());
      } else {
        queryService.setModuleLoadPath("xmldb:exist:///");
      }
    }
    catch (MalformedURLException eX)
    {
      // On a malformed URL the load path is left as it was and only a warning is logged.
      log.warn("File requesting validation has an invalid url " + queryURL + " ex " + eX.getMessage());
    }
  }

  /**
   * Compiles and checks the query without running it. It returns true or throws ErrorListException
   * with exactly one error. XML:DB and XPath failures get a line, column and source from
   * buildErrorInfo, while any other Throwable contributes only its message.
   */
  public boolean validateQuery(String queryString, String queryURL)
    throws ErrorListException
  {
    try {
      Collection col = openSessionCollection();
      RemoteXPathQueryService queryService = (RemoteXPathQueryService)col.getService("XQueryService", "1.0");
      setModuleLoadPath(queryService, queryURL);
      queryService.compileAndCheck(queryString);
      queryService.setModuleLoadPath(null);
      return true;
    } catch (XMLDBException xmldbex) {
      ErrorListBuilder errorBuilder = new ErrorListBuilder(queryURL, "eXist", null);
      DocumentPositionedInfo dpi = buildErrorInfo(xmldbex, queryURL);
      errorBuilder.addError(2, toTransformerException(dpi, xmldbex));

      throw new ErrorListException(errorBuilder.getErrors());
    } catch (XPathException eXPathException) {
      ErrorListBuilder errorBuilder = new ErrorListBuilder(queryURL, "eXist", null);
      DocumentPositionedInfo dpi = buildErrorInfo(eXPathException, queryURL);
      errorBuilder.addError(2, toTransformerException(dpi, eXPathException));
      throw new ErrorListException(errorBuilder.getErrors());
    }
    catch (Throwable t) {
      ErrorListBuilder errorBuilder = new ErrorListBuilder(queryURL, "eXist", null);
      errorBuilder.addError(2, new TransformerException(t.getMessage()));
      throw new ErrorListException(errorBuilder.getErrors());
    }
  }

  /**
   * Works on an explicit URL and credentials instead of the session's, connecting anonymously when
   * the username is null. Names are gathered from /db downward. When the root cannot be opened,
   * the result is just "/db".
   */
  public String[] listCollections(String baseURIOfDatabase, String username, String password)
    throws TransformerConfigurationException
  {
    Vector v = new Vector();
    try {
      String[] collNames = null;
      Collection currentCollection = null;
      if (username != null)
        currentCollection = getCollection(baseURIOfDatabase + "/db", username, password);
      else {
        currentCollection = getCollection(baseURIOfDatabase + "/db", null, null);
      }

      if (currentCollection != null) {
        collectCollectionNames(currentCollection, v);
        collNames = (String[])v.toArray(new String[v.size()]);
      } else {
        collNames = new String[] { "/db" };
      }
      return collNames;
    }
    catch (XMLDBException e) {
      // The message of the cause, when there is one, replaces the outer message.
      String eMsg = e.getMessage();

      if (e.getCause() != null) {
        eMsg = e.getCause().getMessage();
      }
      throw new TransformerConfigurationException(eMsg);
    }
  }

  private static Collection getCollectionFromDatabase(Database db, String uri, String username, String password)
    throws XMLDBException
  {
    if (db == null) {
      throw new XMLDBException(ErrorCodes.UNKNOWN_ERROR, "No database was created");
    }

    if ((uri != null) && (uri.startsWith("xmldb:"))) {
      uri = uri.substring("xmldb:".length());
    }
    return db.getCollection(uri, username, password);
  }

  /**
   * Collects names depth-first, each parent before its children. A child subtree that throws is
   * skipped with a debug log and its siblings are still visited, while an error on the starting
   * collection propagates.
   */
  private void collectCollectionNames(Collection currentCollection, Vector v)
    throws XMLDBException
  {
    v.add(currentCollection.getName());

    String[] collectionNames = ExistResourceUtil.listChildCollections(currentCollection);
    for (int i = 0; i < collectionNames.length; ++i) {
      Collection childColl = currentCollection.getChildCollection(collectionNames[i]);
      if (childColl != null)
      {
        try {
          collectCollectionNames(childColl, v);
        }
        catch (XMLDBException e)
        {
          if (log.isDebugEnabled()) {
            log.debug("getCollection pruned on " + childColl + " .Reason " + e.getMessage());
          }
        }
      }
    }
  }

  /**
   * Uses a new driver instead of the session's, with no collection excluded. An empty or null URL
   * raises DBConnectorException with the help key "how-to-exist".
   */
  public static String[] getAllCollections(DBConnectionInfo info)
    throws DBConnectorException
  {
    if ((info.getURL() != null) && (info.getURL().length() != 0)) {
      try {
        return getSortedCollections(createDatabase(info.isSslEnabled()), info, null, false);
      } catch (XMLDBException e) {
        log.debug(e.toString(), e);
        throw new DBConnectorException(e);
      }
    }
    throw new DBConnectorException("Please specify an XML DB URI", "how-to-exist");
  }

  /**
   * Collects every reachable name from /db, apart from those excluded by collection and
   * ignoreCollection, and then sorts them with nameComparator.
   */
  static String[] getSortedCollections(Database db, DBConnectionInfo info, Collection collection, boolean ignoreCollection)
    throws XMLDBException
  {
    Collection db_coll = getCollectionFromDatabase(db, info.getURL() + "/db", info.getUsername(), info.getPassword());
    ArrayList allCollections = collectChildCollections(db_coll, collection, ignoreCollection, new ArrayList());

    String[] collectionsArray = (String[])allCollections.toArray(new String[0]);

    Arrays.sort(collectionsArray, nameComparator);
    return collectionsArray;
  }

  /**
   * Recursively appends names to v and returns the same list. The collection argument, when
   * non-null, marks a collection to leave out, and noSubcollection decides how much around it is
   * also left out.
   */
  private static ArrayList collectChildCollections(Collection col, Collection collection, boolean noSubcollection, ArrayList v)
    throws XMLDBException
  {
    String colName = col.getName();

    String collectionName = null;
    String collectionParentName = null;
    if (collection != null) {
      collectionName = collection.getName();
      Collection collectionParent = collection.getParentCollection();
      if (collectionParent != null) {
        collectionParentName = collectionParent.getName();
      }

    }

    // The given collection is never listed; its parent is skipped too when noSubcollection is false
    if (((!noSubcollection) && (!colName.equals(collectionName)) && (!colName.equals(collectionParentName))) || ((noSubcollection) && (!colName.equals(collectionName)))) {
      v.add(col.getName());
    }

    // With noSubcollection false, the excluded collection's subtree is never visited. With
    // noSubcollection true, the excluded collection is still descended, so only its own name is
    // missing. For example, excluding /db/a (parent /db) with the flag false omits /db and
    // everything under /db/a but keeps /db/b.
    if ((!colName.equals(collectionName)) || (noSubcollection))
    {
      String[] collectionNames = ExistResourceUtil.listChildCollections(col);
      for (int i = 0; i < collectionNames.length; ++i) {
        Collection childColl = col.getChildCollection(collectionNames[i]);
        if (childColl != null)
        {
          try {
            collectChildCollections(childColl, collection, noSubcollection, v);
          }
          catch (XMLDBException e) {
            if (log.isDebugEnabled()) {
              log.debug("getCollection pruned on " + childColl + " .Reason " + e.getMessage());
            }

          }

        }

      }

    }

    return v;
  }

  public MimeType getContentType(String filename)
  {
    return this.mimeTable.getContentTypeFor(filename);
  }

  /**
   * Created on first use and cached in the inherited field, so later calls share one loader.
   */
  public BuiltInFunctionProvider getBuiltInFunctionProvider()
  {
    if (builtInFunctionProvider == null) {
      builtInFunctionProvider = new ExistBuiltinFunctionsLoader(this);
    }
    return builtInFunctionProvider;
  }

  /**
   * Runs the query on the session collection and wraps the ResourceSet in a ResourceSetReader.
   * XML:DB failures and QueryExecutionException both become a positioned TransformerException. For
   * the latter, the position is read from the exception it wraps.
   */
  public QueryResultSet evaluateXQueryAsResultSet(String queryString, String queryURL, HashMap existParamsMap, InputStream docIS, String docName, boolean takeSnapshot, EvaluationLogger logger)
    throws TransformerException
  {
    try
    {
      ResourceSet resultSet = executeQuery(queryString, queryURL, existParamsMap, docIS, docName);

      return new ResourceSetReader(resultSet);
    } catch (XMLDBException xe) {
      DocumentPositionedInfo dpi = buildErrorInfo(xe, queryURL);
      throw toTransformerException(dpi, xe);
    } catch (QueryExecutionException iEx) {
      DocumentPositionedInfo dpi = buildErrorInfo(iEx.getCauseException(), queryURL);
      throw toTransformerException(dpi, iEx);
    }
  }

  public QueryResultSet evaluateInDebuggingContext(String query)
  {
    return null;
  }

  /**
   * Runs without parameters or an input document, using "liteXQuery" as the system ID, and
   * serializes the result unindented into a String.
   */
  protected String evaluateToString(String query)
    throws TransformerException
  {
    StreamResult sr = new StreamResult();
    StringWriter writer = new StringWriter();
    sr.setWriter(writer);
    QueryResultSet rs = evaluateXQueryAsResultSet(query, "liteXQuery", null, null, null, false, null);
    rs.setIndenting(false);
    rs.serialize(sr);
    return writer.toString();
  }

  /**
   * "1.5.2" passes the prefix test and "2.0.1" compares at or above "2.0", so both give true,
   * while "1.4.3" gives false. A failed query is logged and also gives false.
   */
  public boolean isVersion1_5OrNewer()
  {
    try
    {
      String versionValue = evaluateToString("system:get-version()");
      if ((versionValue.startsWith(VERSION_1_5)) || (versionValue.compareTo(VERSION_2_0) >= 0))
        return true;
    }
    catch (TransformerException e) {
      log.error("Could not detect the version of eXist server " + e.getMessage());
    }

    return false;
  }

  public Database getDatabase()
  {
    return this.database;
  }

  /**
   * Every collection lookup goes through the Database built in setSessionInfo.
   */
  public Collection getCollection(String uri, String username, String password)
    throws XMLDBException
  {
    return getCollectionFromDatabase(this.database, uri, username, password);
  }

  /**
   * Holds the collection's XPathQueryService for one query; a new executor is made for each query.
   */
  private class QueryExecutor
  {
    private RemoteXPathQueryService queryService = null;

    public QueryExecutor(Collection col)
      throws XMLDBException
    {
      this.queryService = ((RemoteXPathQueryService)col.getService("XPathQueryService", "1.0"));
    }

    /**
     * Each key must be a ParamDescriptor and maps to the value to bind. With a namespace, the
     * prefix mapping is registered and, when a prefix exists, the variable is named prefix:local.
     * For example, p and x give "p:x".
     */
    private void declareParams(HashMap existParamsMap)
      throws XMLDBException
    {
      if (existParamsMap != null)
        for (Iterator iterator = existParamsMap.keySet().iterator(); iterator.hasNext(); ) {
          ParamDescriptor descriptor = (ParamDescriptor)iterator.next();
          Object value = existParamsMap.get(descriptor);
          String name = descriptor.getLocalName();
          if (descriptor.getNamespace() != null) {
            this.queryService.setNamespace(descriptor.getPrefix(), descriptor.getNamespace());

            if (descriptor.getPrefix() != null)
              name = descriptor.getPrefix() + ":" + descriptor.getLocalName();
          }
          this.queryService.declareVariable(name, value);
        }
    }

    private void setIndentOption()
      throws XMLDBException
    {
      // Follows the global option, so every query's serialization uses the same indentation
      // setting.
      String indent = Options.getInstance().getBooleanProperty("xquery.format.transformer.output") ? "yes" : "no";

      this.queryService.setProperty("indent", indent);
    }

    /**
     * Reads the stream completely and stores it as a document in the session collection, under an
     * ID generated by the collection when no name is given. The stored document then serves as the
     * context the query runs against.
     */
    private XMLResource storeInputResource(InputStream docIS, String docName)
      throws XMLDBException
    {
      Collection col = ExistSession.this.openSessionCollection();
      if (docName == null) {
        docName = col.createId();
      }
      XMLResource doc = (XMLResource)ExistResourceUtil.createResource(col, docName, null);
      try {
        doc.setContent(IOUtil.readBytes(docIS));
      } catch (IOException ex) {
        throw new XMLDBException(ErrorCodes.VENDOR_ERROR, ex);
      }
      col.storeResource(doc);
      return doc;
    }

    /**
     * The order is: connection mode, variables, indentation, module path, compile, optional input
     * document, execute. The finally block clears the module path and the connection mode even
     * when compiling or running fails, so later work on the shared ConnectionContext does not
     * inherit the query mode.
     */
    public ResourceSet execute(String queryString, HashMap existParamsMap, InputStream docIS, String docName, String queryURL)
      throws XMLDBException
    {
      ResourceSet result = null;
      try {
        ConnectionContext.getInstance().setMode(ConnectionMode.DATABASE_QUERY);
        declareParams(existParamsMap);
        setIndentOption();
        ExistSession.this.setModuleLoadPath(this.queryService, queryURL);

        CompiledExpression expr = this.queryService.compile(queryString);
        if (docIS != null) {
          XMLResource doc = storeInputResource(docIS, docName);
          result = this.queryService.execute(doc, expr);
        } else {
          result = this.queryService.execute(expr);
        }
      } finally {
        this.queryService.setModuleLoadPath(null);
        ConnectionContext.getInstance().setMode(null);
      }
      return result;
    }
  }

  /**
   * Collects all written bytes in memory. close() resolves the locator with creation enabled, so
   * missing collections and the resource itself are created at that point.
   */
  private class ResourceOutputStream extends BreakableOutputStream
  {
    private NXDLocator resource;

    public ResourceOutputStream(NXDLocator resource)
    {
      super(new ByteArrayOutputStream());
      this.resource = resource;
    }

    @Override
    public void close() throws IOException
    {
      try {
        Resource res = (Resource)getResource(this.resource, true);

        if (res == null) {
          throw new IOException(ExistSession.messages.getString("File") + " " + this.resource.getResourceName() + " " + ExistSession.messages.getString("does_no_longer_exist"));
        }

        // XML resources receive the buffer decoded as UTF-8 text and other resources receive the
        // raw bytes. The parent collection then stores the resource.
        ByteArrayOutputStream out = (ByteArrayOutputStream)super.out;

        if (ExistResourceUtil.isXMLResource(res))
          res.setContent(out.toString("UTF-8"));
        else {
          res.setContent(out.toByteArray());
        }
        res.getParentCollection().storeResource(res);
      }
      catch (Throwable t) {
        if (ExistSession.log.isDebugEnabled()) {
          ExistSession.log.debug(t.toString(), t);
        }
        // Every failure, including the missing-resource case above, is rethrown as IOException,
        // and the finally block still closes the in-memory buffer.
        throw new IOException(t.getMessage(), t);
      } finally {
        super.close();
      }
    }
  }
}
