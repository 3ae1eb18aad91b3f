package ro.dalvetec.db.xmldb.oracle;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.db.PathUtils;
import ro.dalvetec.db.actions.ActionType;
import ro.dalvetec.db.actions.CopyAction;
import ro.dalvetec.db.actions.DatabaseAction;
import ro.dalvetec.db.core.Message;
import ro.dalvetec.db.core.Selection;
import ro.dalvetec.db.dialogs.DialogsProvider;
import ro.dalvetec.db.model.DatabaseConnection;
import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.db.model.JdbcDatabaseConnection;
import ro.dalvetec.db.nxd.NativeXmlResource;
import ro.dalvetec.db.nxd.ResourcePath;
import ro.dalvetec.db.nxd.XmlDbAction;
import ro.dalvetec.ui.UIContext;

/**
 * A resource in Oracle XML DB
 */
public class XmlDbResource extends NativeXmlResource {

  /**
   * Log4j Logger variable
   */
  private static final Logger logger = LogManager.getLogger(XmlDbResource.class.getName());
  /**
   *  The path of this resource.
   */
  private String path = "";
  /**
   *  The path of the parent collection.
   */
  private String parentPath = "";
  /**
   * Resource name
   */
  private String name = "";
  /**
   * True if the resource has XML content.
   */
  private boolean xmlContent = false;

  /**
   * Create a database resource
   * @param manager the parent context
   * @param parentPath the parent collection path
   * @param path the resource path
   * @param xmlContent true if the resource has XML content
   */
  public XmlDbResource(DatabaseConnection manager, String parentPath, String path, boolean xmlContent) {
    super(manager, parseResourcePath(path));
    this.path = path;
    name = new File(this.path).getName();
    this.parentPath = parentPath;
    this.xmlContent = xmlContent;
  }

  /**
   * The path is split into a RESOURCE segment followed by its parent folders plus the last name;
   * for "/home/a/doc.xml" the segments are RESOURCE, home, a and the name is doc.xml.
   */
  static ResourcePath parseResourcePath(String path){
    String normalizedPath = PathUtils.normalize(path);
    ResourcePath ret = new ResourcePath(normalizedPath);
    int idx = normalizedPath.lastIndexOf('/');
    // Without a slash the path keeps only what the ResourcePath constructor set.
    if(idx != -1){
      List segments = new ArrayList();
      segments.add("RESOURCE");
      // Empty tokens from doubled or leading slashes are skipped by StringTokenizer.
      StringTokenizer st = new StringTokenizer(normalizedPath.substring(0, idx), "/", false);
      while (st.hasMoreTokens()) {
        segments.add(st.nextToken());
      }
      ret.segments = segments;
      ret.name = normalizedPath.substring(idx + 1);
    }
    return ret;
  }

  /**
   * Deletes the file.
   */
  @Override
  public void deleteResource() throws DatabaseException {
    try {
      Connection c = ((JdbcDatabaseConnection)getDatabaseConnection()).getJdbcConnection();
      XmlResourceUtil.deleteResource(c, path);
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e, e);
      }
      throw new DatabaseException(e, this);
    }
  }

  /**
   * Returns zero. Files have no children.
   */
  @Override
  public int getChildCount() {
    return 0;
  }

  /** 
   * Resources cannot be copied.
   */
  @Override
  public String getCopyTarget(Selection selection, UIContext context) {
    return null;
  }

  /** 
   * Moves the resource to the selected or entered destination.
   * @return the destination, or null if the resource was not moved
   */
  @Override
  public String getDestination(Selection selection, UIContext context) {
    DialogsProvider dialogsProvider = getDatabaseConnection().getDialogsProvider();
    // A selection that carries an expression is used as the target folder directly; otherwise the
    // user is asked, starting from the parent folder.
    String newPath = selection != null ? selection.getXPathExpression() : null;      
    if (newPath == null) {
      newPath = dialogsProvider.showInputDialog(messages.getString("Select_destination"), null, parentPath);              
    }
    if (newPath == null || "".equals(newPath)) { //$NON-LOCALIZETHIS$
      if (logger.isDebugEnabled()) {
        logger.debug("Invalid new collection name: " + newPath); // NOI18N
      }            
      return null;
    }
    try {
      Connection c = ((JdbcDatabaseConnection)getDatabaseConnection()).getJdbcConnection();
      // A move keeps the current name and changes only the folder.
      XmlResourceUtil.renameResource(c, path, newPath, name);
      return newPath;
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e, e);
      }
      presentMessage(new Message(e, messages.getString("Move")));
    }
    return null;
  }

  /**
   * Asks for a new name and renames the resource.
   * @return true if the resource was renamed
   */
  @Override
  protected boolean renameResource() {
    String toName = getDatabaseConnection().getDialogsProvider().showInputDialog(messages.getString("Enter_resource_name"), null, getName());
    // A cancelled dialog gives no name to rename to, so nothing changes unless the name passes
    // validation.
    if (isValidResourceName(toName)) {
      try {
        Connection c = ((JdbcDatabaseConnection)getDatabaseConnection()).getJdbcConnection();
        // A rename keeps the parent folder and changes only the name.
        XmlResourceUtil.renameResource(c, path, parentPath, toName);
        return true;
      } catch (Exception e) {
        if (logger.isDebugEnabled()) {
          logger.debug(e, e);
        }
        presentMessage(new Message(e, messages.getString("Rename")));
        return false;
      }
    }
    return false;
  }

  /**
   * Get the name of the resource
   * @return the resource name
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * Get the properties for the resource.
   */
  @Override
  public Map getProperties() {
    Connection c = ((JdbcDatabaseConnection)getDatabaseConnection()).getJdbcConnection();
    return XmlResourceUtil.getResourceProperties(c, path);
  }

  /**
   *Get the action implemented by a specific database context.
   *@param key the key that identifies the searched action. 
   *@return the action, or null if it is not available
   */
  @Override
  public DatabaseAction getAction(Class key) {
    if (CopyAction.class.equals(key)) {
      return null;
    } else if (ActionType.class.equals(key)) {
      return new XmlDbAction(this);
    }
    return super.getAction(key);
  }

  @Override
  public String getTooltip() {
    String tooltip = super.getTooltip();
    // Non-XML resources get a marker in the tooltip so binary content is visible in the tree.
    if(!xmlContent) {
      tooltip += " (" + messages.getString("Binary_content_type") + ")";
    }
    return tooltip;
  }

  @Override
  public boolean canHandleError(Object error, boolean xmlError) {
    // Only XML errors are passed on; other errors are never claimed by this resource.
    if(!xmlError) {
      return false;
    }
    return super.canHandleError(error, xmlError);
  }
}
