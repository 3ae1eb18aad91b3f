/*
 * Turns one application-server element from the cluster configuration into a tree node. The
 * constructor takes the server kind from the element's local name and copies matching child
 * element text into fields. refreshIconId then chooses the icon from the kind, from whether the
 * port equals the session's port, and from a query asking whether a debugger is connected.
 * Children are built on demand: a modules node from serverModulesQuery (not for task servers),
 * then a ServerDatabaseItem. getAction offers connect and debug actions only for servers not on
 * the session's port. After a connect, the wrapping action refreshes the icon and notifies
 * observers.
 */
package ro.dalvetec.db.nxd.marklogic;

import com.marklogic.xcc.exceptions.RequestException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;

import ro.dalvetec.basic.util.Equaler;
import ro.dalvetec.basic.xml.BasicXmlUtil;
import ro.dalvetec.db.action.InheritedAction;
import ro.dalvetec.db.action.NodeAction;
import ro.dalvetec.db.action.basic.StartDebugAction;
import ro.dalvetec.db.action.basic.ToggleConnectionAction;
import ro.dalvetec.db.core.OperationException;
import ro.dalvetec.db.core.QueryContext;
import ro.dalvetec.db.model.DatabaseController;
import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.db.model.TreeItem;
import ro.dalvetec.db.nxd.AbstractNode;
import ro.dalvetec.exml.editor.xmleditor.transform.ParamDescriptor;
import ro.dalvetec.ui.UIContext;

/**
 * A MarkLogic application server (HTTP, XDBC or task server) node.
 */
public class MarkLogicServerItem extends AbstractNode {
  /**
   * Logger for logging.
   */
  private static final Logger LOG = LogManager.getLogger(MarkLogicServerItem.class.getName());
  /**
   * Finds the server element in groups.xml whose http-server-id or xdbc-server-id equals $id and
   * returns three strings: the modules id, the modules name ("(file system)" when the id is 0,
   * otherwise the database name) and the root. addModulesNode reads the results by index 0, 1 and
   * 2, so this order must be kept. Task server ids are not matched, which fits getInternalList
   * skipping task servers.
   */
  private final static String serverModulesQuery = 
  "xquery version \"1.0-ml\";\n" +
	      "declare variable $id as xs:string external;\n" +
	      "\n" +
	      "let $server := xdmp:read-cluster-config-file(\"groups.xml\")" +
	      "//*[*:http-server-id/text()=$id or *:xdbc-server-id/text()=$id]\n" +
	      "\n" +
	      "let $modules := $server/*:modules/text()\n" +
	      "let $modulesName := if ($modules = 0) then \"(file system)\" else xdmp:database-name($modules)\n" +
	      "\n" +
	      "return (xs:string($modules), xs:string($modulesName), xs:string($server/*:root/text()))";
  /**
   * Set only by the constructor: HTTP by default, XDBC or TASK by element name.
   */
  private ServerType serverType;
  private final MarkLogicConnection connection;
  private String serverId;
  private String serverName;
  private String port;
  private String modulesDatabase;
  private String modulesRoot;
  private String database;
  /**
   * Cached result of isDebugConnected. It stays false for task servers because refreshIconId skips
   * the check for them, and it is handed to ConnectAction as the current state.
   */
  private boolean debugEnabled = false;
  
  /**
   * 
   * @param parent parent
   * @param connection connection
   * @param node node
   */
  public MarkLogicServerItem(DatabaseController parent, MarkLogicConnection connection, Node node) {
    super(parent);
    
    this.connection = connection;
    // Any element whose local name is neither xdbc-server nor task-server is treated as an HTTP
    // server.
    this.serverType = ServerType.HTTP;
    if("xdbc-server".equals(BasicXmlUtil.getLocalName(node.getNodeName()))) {
      this.serverType = ServerType.XDBC;
    } else if("task-server".equals(BasicXmlUtil.getLocalName(node.getNodeName()))) {
      this.serverType = ServerType.TASK;
    }
    
    // Only element children are read. Id and name are accepted under any of the three server
    // prefixes, and if several children match, the last one wins. Fields with no matching child
    // stay null, which getName and getTooltip check for port and the optional values.
    for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if(child.getNodeType() == Node.ELEMENT_NODE) {
        String nodeName = BasicXmlUtil.getLocalName(child.getNodeName());
        if("xdbc-server-id".equals(nodeName) || "http-server-id".equals(nodeName)
            || "task-server-id".equals(nodeName)) {
          this.serverId= child.getTextContent();
        } else if("xdbc-server-name".equals(nodeName) || "http-server-name".equals(nodeName)
            || "task-server-name".equals(nodeName)) {
          this.serverName = child.getTextContent();
        } else if("port".equals(nodeName)) {
          this.port = child.getTextContent();
        } else if("modules".equals(nodeName)){
          this.modulesDatabase = child.getTextContent();
        } else if("root".equals(nodeName)){
          this.modulesRoot = child.getTextContent();
        } else if("database".equals(nodeName)){
          this.database = child.getTextContent();
        }
      }
    }
    
    // Must run after the loop, since it reads serverId and port.
    refreshIconId();
  }
  
  private void refreshIconId(){
    if (serverType != ServerType.TASK) {
      // Runs a server query on every refresh: from the constructor, from itemChanged and after
      // each connect action.
      debugEnabled = isDebugConnected(connection, serverId);
    }
    if(serverType == ServerType.XDBC) {
      this.iconId = "mlAppServerXdbc";
      String currentPort = getController().getSessionInfo().getPort();
      // The debug check comes after the current-port check, so debug wins; an XDBC server on the
      // session port with a debugger connected shows mlAppServerXdbcDebug.
      if(port.equals(currentPort)){
        this.iconId = "mlAppServerXdbcCurrent";
      }
      if(debugEnabled){
        this.iconId = "mlAppServerXdbcDebug";
      }
    } else if(serverType == ServerType.TASK) {
      this.iconId = "mlAppServerTask";
    } else {
      this.iconId = "mlAppServerHttp";
      if(debugEnabled){
        this.iconId = "mlAppServerHttpDebug";
      }
    }
  }

  @Override
  public boolean isEditable() {
    return false;
  }

  @Override
  public boolean isRemovable() {
    return false;
  }

  @Override
  public String createResource(QueryContext queryContext, UIContext uiContext)
  throws DatabaseException, OperationException {
    return null;
  }

  @Override
  public String createCollection(QueryContext queryContext, UIContext uiContext)
      throws DatabaseException, OperationException {
    return null;
  }

  @Override
  public void deleteItem() throws DatabaseException {}

  @Override
  public String getName() {
    // Example: name "App", type XDBC, port 8000 gives "App (XDBC port:8000)"; the enum appends its
    // constant name.
    StringBuilder sb = new StringBuilder(serverName);
    sb.append(" (");
    sb.append(serverType);
    if(port != null) {
      sb.append(" port:");
      sb.append(port);
    }
    sb.append(")");
    return sb.toString();
  }

  @Override
  public String getTooltip() {
    // One line per known value; absent port, modules, root or database values are left out.
    // Modules is the raw id text from the configuration.
    StringBuilder sb = new StringBuilder();
    sb.append(messages.getString("Name")).append(": ").append(serverName).append('\n');
    sb.append(messages.getString("Type")).append(": ").append(serverType).append('\n');
    if(port != null) {
      sb.append(messages.getString("Port")).append(": ").append(port).append('\n');
    }
    if(modulesDatabase != null) {
      sb.append(messages.getString("Modules_database")).append(": ").append(modulesDatabase).append('\n');
    }
    if(modulesRoot != null) {
      sb.append(messages.getString("Modules_root")).append(": ").append(modulesRoot).append('\n');
    }
    if(database != null) {
      sb.append(messages.getString("Database")).append(": ").append(database).append('\n');
    }
    
    return sb.toString();
  }

  @Override
  public List getInternalList(boolean forceLoad)
      throws DatabaseException, OperationException {
    // Child order is the modules node first (non-task servers only), then the server's database
    // node.
    List toReturn = new ArrayList();
    
    if(serverType != ServerType.TASK) {
      addModulesNode(toReturn);
    }
    ServerDatabaseItem serverDatabase = new ServerDatabaseItem(getController(), connection, serverId);
    serverDatabase.setParent(this);
    toReturn.add(serverDatabase);
    
    return toReturn;
  }

  /**
   * Add the modules node.
   * 
   * @param nodes the children of the server item.
   * @throws DatabaseException
   */
  private void addModulesNode(List nodes) throws DatabaseException {
    try {
      QueryEvaluator queryEvaluator = connection.createQueryEvaluator();
      
      Map modulesQueryParms = new HashMap(1);
      modulesQueryParms.put(new ParamDescriptor("id"), serverId);

      // The sequence result is wrapped so that its value is an array of XdmValueVariable, one per
      // item, as XdmValueVariable builds for sequences; three items are expected here.
      XdmValueVariable[] result = (XdmValueVariable[]) ((XdmValueVariable)queryEvaluator.evaluate(serverModulesQuery, modulesQueryParms)).getValue();
      String modulesId   = result[0].getStringValue();
      String modulesName = result[1].getStringValue();
      // Separators are normalised and a slash is appended, e.g. "C:\app\mods" becomes
      // "C:/app/mods/".
      String modulesPath = result[2].getStringValue().replace('\\', '/');
      //The root must end with a slash.
      if(!modulesPath.endsWith("/")) {
        modulesPath += "/";
      }
      
      ModulesDatabaseItem modulesDatabaseItem = new ModulesDatabaseItem(getController(), connection, serverId, modulesId, modulesName, modulesPath);
      modulesDatabaseItem.setParent(this);
      nodes.add(modulesDatabaseItem);
      
    } catch(TransformerConfigurationException e) {
    	// Each checked failure is wrapped so callers handle a single DatabaseException type.
    	throw new DatabaseException(e);
    } catch(TransformerException e) {
    	throw new DatabaseException(e);    	
    } catch(RequestException e) {
    	throw new DatabaseException(e);    	
    }
  }
  
  /**
   * Check if a debug connection was established with the debug server.
   * 
   * @param connection DB connection.
   * @param serverId Server ID.
   * @return <code>true</code> if a connection was established.
   */
  private static boolean isDebugConnected(MarkLogicConnection connection, String serverId) {
    // The server id is placed straight into the expression; the result is true when it appears in
    // the list dbg:connected() returns.
    String debugPortCheckQuery = "not(empty(index-of(dbg:connected(), " + serverId + ") ))";
    boolean isDebugEnabled = false;
    try {
    	QueryEvaluator eval = connection.createQueryEvaluator();
    	try {
    		// Boolean.valueOf gives true only for the text "true", ignoring case; any other output
    		// counts as not connected.
    		isDebugEnabled = Boolean.valueOf(eval.evaluateToString(debugPortCheckQuery, null));
    	} catch (RequestException e) {
    		// A request failure is logged only at debug level and treated as not connected; other
    		// failures are logged as errors and also give false.
    		if (LOG.isDebugEnabled()) {
    			LOG.debug("Request exception " + e.getMessage());
    		}
    		isDebugEnabled = false;
    	}
    } catch (Exception e) {
    	LOG.error(e, e);
    	}
    return isDebugEnabled;
  }
  
  /**
   * The types of Mark Logic servers 
   */
  public static enum ServerType {
    HTTP, 
    XDBC,
    TASK
  }
  

  @Override
  protected void itemChanged(TreeItem item){
    // The icon is recomputed only when this item itself changed; the change is always passed on to
    // the superclass.
    if(item == this){
      refreshIconId();
    }
    super.itemChanged(item);
  }
  

  @Override
  public NodeAction getAction(@SuppressWarnings("rawtypes") Class actionClass) {
    // The connect action is offered only for non-task servers whose port differs, by
    // Equaler.verifyEquals, from the session's port.
    if(ToggleConnectionAction.class.equals(actionClass) && 
        !Equaler.verifyEquals(port, getController().getSessionInfo().getPort()) &&
        serverType != ServerType.TASK) {
      
      //Connect action
      return new ConnectAction(getController(), connection, serverId, debugEnabled){
        @Override
        public boolean perform(){
          // The icon is refreshed only after the superclass action ran, so the debug query sees
          // the new state; the item is then marked changed before observers receive "nodeChanged".
          boolean result = super.perform();
          MarkLogicServerItem.this.refreshIconId();
          MarkLogicServerItem.this.setChanged();
          MarkLogicServerItem.this.notifyObservers("nodeChanged");
          return result;
        }
      };
      
    } else if(StartDebugAction.class.equals(actionClass) &&
        !Equaler.verifyEquals(port, getController().getSessionInfo().getPort()) &&
        serverType == ServerType.XDBC) {
      
      //Debug connection action
      return new DebugConnectionAction(connection, serverId, port);
      
    } else if(InheritedAction.class.equals(actionClass)){
      // Inherited actions come from the superclass; every other action class gets null.
      return super.getAction(actionClass);
    } else {
      return null;
    }
  }

/**
 * @return the serverType
 */
public ServerType getServerType() {
  return serverType;
}

/**
 * @return the serverId
 */
public String getServerId() {
  return serverId;
}

/**
 * @return the port
 */
public String getPort() {
  return port;
}

/**
 * @return The XPath expression to retrieve the server node.
 */
public String getXPathExpression(){
  // Returns the server id itself as the expression.
  return serverId;
}

/**
 * Get the type of Mark Logic Server.
 * 
 * @return Server type
 */
public ServerType getType(){
  return serverType;
}
  
}
