/*
 * Shows the modules location of one application server as a pseudo-database node, created by
 * MarkLogicServerItem.addModulesNode with the id, name and root found by its query. Listing is
 * left to DatabaseItem. When that yields nothing, the node queries the database's
 * directory-creation setting and throws a DatabaseException. The exception carries an explanation,
 * with extra detail when the setting is not "automatic". Edit, remove and create operations are
 * all no-ops or return null.
 */
package ro.dalvetec.db.nxd.marklogic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.db.core.OperationException;
import ro.dalvetec.db.core.QueryContext;
import ro.dalvetec.db.model.DatabaseController;
import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.exml.editor.xmleditor.transform.ParamDescriptor;
import ro.dalvetec.ui.UIContext;

/**
 * Modules database represent a pseudo-database node associated to an application server.
 */
public class ModulesDatabaseItem extends DatabaseItem {
  /**
   * Logger.
   */
  private static final Logger LOG = LogManager.getLogger(ModulesDatabaseItem.class.getName());
  /**
   * The directory creation query.
   */
  private static final String directoryCreationQuery =
    "xquery version \"1.0-ml\";\n" +
	      "\n" +
	      "import module namespace admin = \"http://marklogic.com/xdmp/admin\" \n" +
	      "at \"/MarkLogic/admin.xqy\";\n" +
	      "\n" +
	      "declare variable $dbID as xs:unsignedLong external;\n" +
	      "\n" +
	      "let $config := admin:get-configuration()\n" +
	      "return\n" +
	      "admin:database-get-directory-creation($config, $dbID)\n" +
	      "(: returns the directory creation setting :)";
  /**
   * The modules database name.
   */
  private String dbName;
  
  /**
   * Constructs a modules database item.
   * 
   * @param parent the parent - typically a server item
   * @param connection the Mark Logic connection
   * @param serverId the ID of the server the modules belong to
   * @param dbId the database ID
   * @param dbName the database name
   * @param rootPath the modules root path
   * @throws DatabaseException if the item cannot be created
   */
  public ModulesDatabaseItem(DatabaseController parent, MarkLogicConnection connection, String serverId, String dbId, String dbName, String rootPath)
  throws DatabaseException {
    // rootPath is given as both of the superclass's path arguments and dbId as its database id;
    // getName later reads the inherited rootName and getTooltip reads rootPath.
    super(parent, connection, rootPath, rootPath, dbId);
    
    this.dbName = dbName;
    // Combining the ids keeps node ids distinct per server, e.g. server "S" with modules id "0"
    // gives "S/0", even when two servers share one modules database.
    setNodeId(serverId + "/" + dbId);
    iconId = "mlAppServerModules";
  }

  @Override
  public String getName() {
    StringBuilder sb = new StringBuilder("Modules (");
    // "0" is the id the server's modules query maps to "(file system)", so "DB: " is added only
    // for a real database: "Modules ((file system), root: /)" versus "Modules (DB: Mods, root:
    // /app/)".
    if (!databaseId.equals("0")) {
      sb.append("DB: ");
    }
    sb.append(dbName).append(", root: ").append(rootName).append(")");

    return sb.toString();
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
  public void deleteItem()
  throws DatabaseException {}

  @Override
  public String getIconID(boolean hasChildren) {
    return iconId;
  }

  @Override
  public String getTooltip() {    
    StringBuilder sb = new StringBuilder();
    sb.append(messages.getString("Modules_database")).append(": ").append(dbName).append('\n');
    sb.append(messages.getString("Modules_root")).append(": ").append(rootPath);
    
    return sb.toString();
  }

  @SuppressWarnings({"rawtypes", "unchecked" })
  @Override
  public List getInternalList(boolean forceLoad) throws DatabaseException, OperationException {
    List toReturn = super.getInternalList(forceLoad);
    
    // A non-empty list is returned as is; a null or empty one falls through to the diagnosis
    // below, which always ends by throwing.
    if(toReturn != null && !toReturn.isEmpty()){
      return toReturn;
    } else {
      //We cannot get any modules documents for the server item
      //Check if the database has directory creation set to something other than "automatic"
      String databaseDirectoryCreationValue = null;

      boolean showDetailMessage = false;
      Map variables = new HashMap();
      // The id is passed as text; the query declares the variable as xs:unsignedLong.
      variables.put(new ParamDescriptor("dbID"), databaseId);
      
      try{
        QueryEvaluator evaluator = connection.createQueryEvaluator();
        databaseDirectoryCreationValue = evaluator.evaluateToString(directoryCreationQuery, variables);

        // Extra detail is shown only when the lookup succeeded and the setting is anything other
        // than "automatic".
        showDetailMessage = !"automatic".equals(databaseDirectoryCreationValue);
      } catch(Exception e) {
        // A failed lookup is logged only at debug level; the general explanation is still thrown.
        if(LOG.isDebugEnabled()){
          LOG.debug(e, e);
        }
      }
      
      StringBuilder messageBuilder = new StringBuilder();
      messageBuilder.append("Modules can only be browsed if they have associated directory properties.");
      if(showDetailMessage){
        messageBuilder.append("\n");
        messageBuilder.append("It was detected that the database '");
        messageBuilder.append(dbName);
        messageBuilder.append("' has the directory creation property set to '" + databaseDirectoryCreationValue);
        messageBuilder.append("'. Because of this, its documents do not have any associated directory properties.");
      }
      messageBuilder.append("\n\n");
      messageBuilder.append("You should manually add directory properties for the modules using the xquery function xdmp:directory-create().\n\n");
      messageBuilder.append("Example: ");
      messageBuilder.append("\n");
      messageBuilder.append("For two documents with the IDs '/code/modules/main.xqy' and '/code/modules/imports/import.xqy', run the query:\n");
      messageBuilder.append("(xdmp:directory-create('/code/modules/'), xdmp:directory-create('/code/modules/imports/'))");
      
      // Thrown instead of returning an empty list, so the caller receives the explanation as an
      // error.
      throw new DatabaseException(messageBuilder.toString());
    }
  }
}
