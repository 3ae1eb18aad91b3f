/*
 * Wraps one XML:DB resource held in an eXist database as a node of the database tree, and carries
 * out its per-resource operations: tooltip, lock check, unlock, rename, copy or move, delete,
 * backup and property listing. Each operation reaches the server through the parent collection of
 * the wrapped resource, mostly through its CollectionManagementService, and collection-level work
 * goes to ExistCollectionUtil and ExistCollection. Two parallel families of operations exist.
 * remove, copyResource, moveResource and transferTo report failure as ResourceException and log
 * through SLF4J. delete, move, copy and transfer report failure as DBException and log through
 * Log4j. Dialogs and messages come from the session, which the code casts to ExistSession wherever
 * it needs the database or collections.
 */
package ro.dalvetec.db.nxd.exist;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.exist.xmldb.EXistResource;
import org.exist.xmldb.UserManagementService;
import org.exist.xmldb.XmldbURI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.CollectionManagementService;

import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.actions.Action;
import ro.dalvetec.db.actions.ActionKind;
import ro.dalvetec.db.actions.DatabaseAction;
import ro.dalvetec.db.base.ResourceAdapter;
import ro.dalvetec.db.core.DBLocator;
import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.core.DBSelection;
import ro.dalvetec.db.dialogs.DialogsProvider;
import ro.dalvetec.db.elements.ExcludedItem;
import ro.dalvetec.db.elements.ResourceException;
import ro.dalvetec.db.nxd.NXDLocator;
import ro.dalvetec.db.nxd.NXDNode;
import ro.dalvetec.db.nxd.NXDOpenAction;
import ro.dalvetec.db.nxd.NXDSession;
import ro.dalvetec.db.nxd.NXDURLConnection;
import ro.dalvetec.db.nxd.ResourceLockedException;
import ro.dalvetec.db.nxd.backup.BackupListener;
import ro.dalvetec.find.FoundItem;
import ro.dalvetec.ui.UIContext;
import ro.dalvetec.ui.View;

public class ExistResource extends NXDNode {

	/**
	 * Logger for logging.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ExistResource.class);
  /**
   * Second logger, used only by delete and transfer; the other methods log through the SLF4J
   * logger above.
   */
  private static final org.apache.logging.log4j.Logger log = LogManager.getLogger(ExistResource.class);

	/**
	 * The server-side resource that every operation here reads or changes; its parent collection
	 * is the entry point for services and for removal.
	 */
	protected Resource resource;
	
	/**
	 * Constuctor
	 * @param resource The embedded resource managed by this node;
	 * @param session The session to which this node belongs.
	 * @param locator The locator for the current node.
	 */
	public ExistResource(Resource resource, NXDSession session, NXDLocator locator) {
		super(session, locator);
		this.resource = resource;
    // Keeps the node path equal to the locator path, so that getLocator().getPath() and the stored
    // path agree from construction on.
    setPath(locator.getPath());
	}

  @Override
  public String getTooltip() {
    String tooltip = super.getTooltip();
    // Any resource that ResourceUtils does not treat as text gets the localized binary-content
    // label appended, for example "name (label)".
    if (!ResourceUtils.isTextContent(resource)) {
      tooltip += " (" + Messages.getString("Binary_content_type") + ")";
    }
    return tooltip;
  }

  /**
   * Unlocks the resource addressed by the given URL.
   * @return Always false.
   */
  public boolean unlock(URL url) {
    ExistSession exSession = (ExistSession)getSession();
    try {
      // A URL that cannot be parsed yields null rather than an exception, and the user is told
      // instead of anything being unlocked.
      NXDURLConnection.ParsedUrl parsed = NXDURLConnection.parseUrl(url);
      if (parsed != null) {
        // The parsed path is turned into a locator by the session, which performs the actual
        // unlock.
        exSession.unlockResource(exSession.createNXDLocator(parsed.path));
      } else {
        presentMessage(new DBMessage(2, 
            "Could not unlock the resource " + location.toString(), null));
      }
    } catch (IOException e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e.toString(), e);
      }
      presentMessage(new DBMessage(e, null));      
    }
    return false;
  }

  /**
   * Checks whether the resource is locked by another user and asks whether to relock it.
   * @throws ResourceLockedException If the user refuses to relock the resource.
   */
  public void lock(URL url) throws ResourceLockedException, IOException {
    try {
      UserManagementService umgtService = (UserManagementService) 
              resource.getParentCollection().getService(
                      "UserManagementService", 
                      "1.0");
      
      // Re-reading the resource by id detects that it was removed on the server after this node
      // was built; that case is reported as an IOException, not as a lock conflict.
      if (resource.getParentCollection().getResource(resource.getId()) == null) {
        throw new IOException(Messages.getString("XmlDb_resource_not_found"));
      }
      
      // A null owner means no user lock is held, so the method returns normally. The method
      // acquires no lock itself: it either returns or throws.
      String lockOwner = umgtService.hasUserLock(resource);
      
      if (lockOwner != null) {       
        String message = "Resource is already locked by user " + lockOwner + ". Should I try to relock it?";
        int reLock = getSession().getDialogsProvider().askYesNo(message);
        // Only an explicit No aborts. Any other dialog result falls through, so the caller goes on
        // as if relocking were accepted.
        if (reLock == JOptionPane.NO_OPTION) {
          throw new ResourceLockedException();
        } 
      }
    } catch (XMLDBException e) {
      // Server errors are not rethrown: the user sees a read-only notice and the method returns
      // normally.
      getSession().presentMessage(
              new DBMessage(
                      1, 
                      "Could not lock the resource, opening Read-Only: " + 
                              getLocator().getPath(),
                      null));
    }
  }

  public String getName() {
    // The display name is the raw resource id passed through URLUtil.uncorrect; rename applies
    // URLUtil.correct to user input before it goes to the server.
    return URLUtil.uncorrect(getResourceId());
  }
  /**
   * Gets the id of the resource embedded in this node.
   * @return The id of the resource embedded.
   */
  private String getResourceId(){
    try {
      return resource.getId();
    } catch (XMLDBException ex) {
      logger.error(ex.toString(), ex);
      // On failure a localized placeholder is returned instead of the id. Callers that build URIs
      // from it, such as rename and transfer, then work with that placeholder.
      return Messages.getString("Name");
    }
  }

  public void remove() throws ResourceException {
    try {
      resource.getParentCollection().removeResource(resource);
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e.toString(), e);
      }
      // Every failure, including runtime ones, is wrapped with this node attached.
      throw new ResourceException(e, this);
    }
  }

  public boolean rename() {
    String name = getSession().getDialogsProvider().askInput(
            Messages.getString("Enter_resource_name"), null,
            getName());
    // The name check is inherited; if it rejects the input, nothing is sent to the server and
    // false is returned.
    if (isValidName(name)) {
      try{
        CollectionManagementService mgtService =
          (CollectionManagementService) 
                  resource.getParentCollection().getService(
                          "CollectionManagementService", 
                          "1.0");
        XmldbURI newName = XmldbURI.create(URLUtil.correct(name, true));
        XmldbURI oldName = XmldbURI.create(getResourceId());
        Collection parentCollection = resource.getParentCollection();
        // The duplicate check uses the corrected name that will be stored, not the text the user
        // typed. A clash is shown to the user and returns false without throwing.
        if (parentCollection != null &&
                ExistCollection.containsChild(
                        parentCollection, newName.toString(), false)) {
          presentMessage(new DBMessage(2, Messages.getString("Resource_already_exists") + ": " + name, Messages.getString("Rename")));
          return false;
        } else {
          // A null destination collection plus a new name, with copy set to false, renames within
          // the same collection.
          ExistCollectionUtil.copyOrMoveResource(mgtService, oldName, null, newName, false);
          return true;
        }
      } catch (Exception e) {
        if (logger.isDebugEnabled()) {
          logger.debug(e.toString(), e);
        }
        presentMessage(new DBMessage(e, Messages.getString("Rename")));
        return false;
      }
    } else {
      return false;
    }
  }
  
  /**
   * Copies the current resource.
   */
  public String copyResource(DBLocator dest, UIContext context) throws ResourceException {
    // The UI context is not used; the copy goes through transferTo with copy set to true.
    return transferTo(dest, true);
  }
  
  /**
   * Moves the current resource.
   */
  public String moveResource(DBLocator dest, UIContext context) throws ResourceException {
    return transferTo(dest, false);
  }
  
  /**
   * Copy or move the current resource to a user selected location.
   */
  public String transferTo(DBLocator dest, boolean copyOperation) throws ResourceException {
    DialogsProvider dialogsProvider = getSession().getDialogsProvider();
    String newResourceName = null;
    try {
      String path;
  
      // A given locator supplies the destination directly. Otherwise the user picks from the
      // sorted collection list, and if listing fails the dialog is still shown with a null list.
      if (dest != null) {
        path = dest.getXPathExpression();
      } else {
        String[] collections = null;
        try {
          collections = ExistSession.getSortedCollections(((ExistSession) getSession()).getDatabase(),
                  getSession().getSessionInfo(), resource.getParentCollection(), true);
        } catch (XMLDBException e) {
          if (logger.isDebugEnabled()) {
            logger.debug(e.toString(), e);
          }
        }
        path = dialogsProvider.askInput(Messages.getString("Select_destination"), collections, null);
      }
      
      // A cancelled or empty choice only logs and returns null; nothing is transferred.
      if (path != null && !"".equals(path)) {
        CollectionManagementService mgtService =
                (CollectionManagementService) 
                        resource.getParentCollection().getService(
                                "CollectionManagementService", 
                                "1.0");
        XmldbURI oldName = XmldbURI.create(getResourceId());        
        XmldbURI destinationURI = XmldbURI.create(path);
        DBConnectionInfo sessionInfo = getSession().getSessionInfo();
        String newCollPath = destinationURI.getCollectionPath();
        // The destination collection is opened with the session credentials at the server URL plus
        // the collection part of the chosen path, for example "/db/target".
        Collection destinationColl = ((ExistSession) getSession()).getCollection(
                sessionInfo.getURL() + newCollPath,
                sessionInfo.getUsername(),
                sessionInfo.getPassword());
        // A resource with the same id already in the target is refused before any transfer starts.
        if (destinationColl != null && 
          ExistCollection.containsChild(destinationColl, getResourceId(), false)){
          throw new ResourceException(Messages.getString("Resource_already_exists") + ": " + getName());
        }
        ExistCollectionUtil.copyOrMoveResource(mgtService, oldName, destinationURI, null, copyOperation);
        newResourceName = path;
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug("Invalid new collection name: " + path); //$NON-NLS-1$
        }
      }
    } catch (ResourceException rex) {
      // Already-wrapped errors, such as the duplicate error above, pass through unchanged; any
      // other exception is wrapped with this node.
      throw rex;
    } catch (Exception e) {
      throw new ResourceException(e, this);
    }
    
    return newResourceName;
  }
  
  @Override
  public Action getAction(
          Class actionType) {
      // Database actions and open actions are built for this resource node; any other action type
      // is resolved by the parent class.
      if (DatabaseAction.class.equals(actionType)) {
          return new NodeAction(this);
      }
      if (ActionKind.class.equals(actionType)) {
          return new NXDOpenAction(this);
      }
      return super.getAction(actionType);
  }
  
  public int getKind() {
    return 1;
  }

  public Map getProperties() {
    // LinkedHashMap keeps the keys in insertion order: Name, Mime type, Created, Last modified,
    // Size, then owner and group.
    Map ret = new LinkedHashMap();

    try {
        // Only eXist resources get properties; any other resource yields an empty map.
        if (resource instanceof EXistResource) {
          // This local variable shadows the field of the same name, so the typed eXist methods can
          // be called on it.
          EXistResource resource = (EXistResource) this.resource;
          ret.put("Name", getLocator().getPath());
          ret.put("Mime type", resource.getMimeType());

          // A new formatter is built on each call and formats in the default time zone, for
          // example "2020-01-31 14:05:00".
          SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          ret.put("Created",
                  dateFormat.format(ResourceUtils.getCreated(resource)));
          ret.put("Last modified",
          		dateFormat.format(resource.getLastModificationTime()));
          try {
            // getContentLength may be missing at runtime.
            ret.put("Size", "" + resource.getContentLength());
          } catch (NoSuchMethodError t) {
          }
          // Owner and group entries are added by ExistCollection from the resource permissions.
          ExistCollection.putOwnerAndGroup(ret, resource.getPermissions());
        }
    } catch (XMLDBException e) {
      // A server error leaves the map with whatever entries were already added, and that partial
      // map is returned.
      logger.warn("Error when get properties " + e, e);
    }    
    
    return ret;
  }
  
  /**
   * Rejects excluded items, otherwise defers to the parent implementation.
   * @param object The dragged object.
   * @param copy Whether the object is copied.
   * @return Whether the object is accepted.
   */
  @Override
  public boolean acceptsChild(Object object, boolean copy) {
    // Excluded items are refused outright; the parent class decides everything else.
    if (object instanceof ExcludedItem) {
      return false;
    }
    return super.acceptsChild(object, copy);
  }
  
  /**
   * Copies the resource next to itself under a name with the given extension.
   */
  public FoundItem createBackup(String extension) throws IOException {
    final NXDSession nxdSession = getSession();
    try {
      // The backup name is the id plus the extension, for example "a.xml" with "bak" gives
      // "a.xml.bak".
      String backupName = getResourceId() + "." + extension;
      CollectionManagementService mgtService =
              (CollectionManagementService) 
                      resource.getParentCollection().getService(
                              "CollectionManagementService", 
                              "1.0");
      // Copies into the collection of the parent node, which is assumed to be an ExistCollection,
      // keeping the source id and using the backup name.
      ExistCollectionUtil.copyOrMoveResource(mgtService, 
              XmldbURI.create(getResourceId()), 
              XmldbURI.create(((ExistCollection)getParent()).collection.getName()),
              XmldbURI.create(backupName),
              true);
      BackupListener backupListener = getSession().getDialogsProvider().getBackupListener();
      if (backupListener != null) {
        // The listener is told about this original node, not about the backup.
        backupListener.accept(this);
      }
      Resource backupResource = resource.getParentCollection().getResource(backupName);
      // The locator path drops the first character of the collection name and appends the backup
      // id, for example "/db/x" becomes "db/x/a.xml.bak".
      return new ExistResource(backupResource, nxdSession,
              nxdSession.createNXDLocator(
                      resource.getParentCollection().getName().substring(1)
                      + "/" + backupResource.getId()));
    } catch (XMLDBException x) {
      // Both failure kinds become the same IOException, with the cause kept.
      throw new IOException("Backup cannot be created. Please disable backup option.",x);
    } catch (ResourceException x) {
      throw new IOException("Backup cannot be created. Please disable backup option.",x);
    }
  }

  /**
   * Delete the resource from its parent collection.
   * 
   * @throws ro.dalvetec.db.base.DBException when the resource cannot be removed.
   */
  public void delete() throws ro.dalvetec.db.base.DBException
  {
    try
    {
      // Same removal as remove, but failures are reported as DBException and logged through Log4j.
      resource.getParentCollection().removeResource(resource);
    }
    catch (Exception e)
    {
      if (log.isDebugEnabled())
      {
        log.debug(e, e);
      }
      throw new ro.dalvetec.db.base.DBException(e, this);
    }
  }

  /**
   * Move the resource in a new location.
   * 
   * @param selection XPath selection (destination).
   * @param view The view.
   * 
   * @return XPath selection (destination).
   * 
   * @throws ro.dalvetec.db.base.DBException when the resource cannot be moved.
   */
  public String move(DBSelection selection, View view) throws ro.dalvetec.db.base.DBException
  {
    // Passes true for move; transfer then inverts it, so copyOrMoveResource receives copy set to
    // false.
    return transfer(selection, true);
  }

  /**
   * Copy the resource in a new location.
   * 
   * @param selection XPath selection (destination).
   * @param view The view.
   * 
   * @return XPath selection (destination).
   * 
   * @throws ro.dalvetec.db.base.DBException when the resource cannot be copied.
   */
  public String copy(DBSelection selection, View view) throws ro.dalvetec.db.base.DBException
  {
    // Passes false for move, which becomes copy set to true in transfer.
    return transfer(selection, false);
  }

  /**
   * Move or copy the resource in a new location.
   * 
   * @param selection XPath selection (destination).
   * @param move The resource should be moved.
   * 
   * @return XPath selection (destination).
   * 
   * @throws ro.dalvetec.db.base.DBException when another exception occurs.
   */
  public String transfer(DBSelection selection, boolean move) throws ro.dalvetec.db.base.DBException
  {
    DialogsProvider dialogsProvider = getSession().getDialogsProvider();
    String collName = null;
    try
    {
      if (selection != null)
      {
        collName = selection.getXPathExpression();
      }
      else
      {
        String[] cols = null;
        try
        {
          cols = ExistSession.getSortedCollections(
              ((ExistSession) getSession()).getDatabase(), 
              getSession().getSessionInfo(), 
              resource.getParentCollection(), true);
        }
        catch (XMLDBException e)
        {
          if (log.isDebugEnabled())
          {
            log.debug(e, e);
          }
        }
        
        // The collection list may be null if listing failed; the prompt text comes from the
        // inherited messages bundle.
        collName = dialogsProvider.showInputDialog(
            messages.getString("Select_destination"), 
            cols, 
            null);
      }

      // A null or empty destination only logs and returns null, so callers must handle a null
      // result.
      if (collName == null || "".equals(collName))
      {
        if (log.isDebugEnabled())
        {
          log.debug("Invalid new collection name: " + collName);
        }
        return null;
      }
      
      CollectionManagementService ms = (CollectionManagementService) resource
          .getParentCollection().getService("CollectionManagementService",
              "1.0");
      XmldbURI res = XmldbURI.create(getResourceId());
      XmldbURI target = XmldbURI.create(collName);
      DBConnectionInfo serverInfo = getSession().getSessionInfo();
      String collPath = target.getCollectionPath();
      Collection coll = ((ExistSession) getSession()).getCollection(
          serverInfo.getURL() + collPath, serverInfo.getUsername(),
          serverInfo.getPassword());

      // An existing child with the same id in the target collection aborts the operation before
      // the server is asked to copy or move.
      if (coll != null
          && ExistCollection.containsChild(coll, getResourceId(), false))
      {
        throw new ro.dalvetec.db.base.DBException(messages
            .getString("Resource_already_exists")
            + ": " + getName());
      }
      
      // The move flag is inverted because copyOrMoveResource expects a copy flag. The returned
      // value is the chosen destination expression, not the new resource path.
      ExistCollectionUtil.copyOrMoveResource(ms, res, target, null, !move);
      return collName;
    }
    catch (ro.dalvetec.db.base.DBException e)
    {
      // DBExceptions raised above pass through unchanged; everything else is wrapped with this
      // node.
      throw e;
    }
    catch (Exception e)
    {
      throw new ro.dalvetec.db.base.DBException(e, this);
    }
  }

  /**
   * @see ro.dalvetec.db.nxd.NXDNode#acceptsAdapter(Object, boolean)
   */
	public boolean acceptsAdapter(Object adapter, boolean exist)
	{
		// Resource adapters are refused; any other adapter is decided by the parent class.
		if (adapter instanceof ResourceAdapter)
		{
			return false;
		}
		return super.acceptsAdapter(adapter, exist);
	}
}
