package ro.dalvetec.db.nxd.exist;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.exist.xmldb.EXistResource;
import org.exist.xmldb.UserManagementService;
import org.exist.xmldb.XmldbURI;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.CollectionManagementService;

import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.actions.DBAction;
import ro.dalvetec.db.actions.OpenAction;
import ro.dalvetec.db.actions.PropertiesAction;
import ro.dalvetec.db.base.ResourceAdapter;
import ro.dalvetec.db.core.DBSelection;
import ro.dalvetec.db.dialogs.DialogsProvider;
import ro.dalvetec.db.nxd.AbstractNXDResource;
import ro.dalvetec.db.nxd.NXDLocator;
import ro.dalvetec.db.nxd.NXDPropertiesAction;
import ro.dalvetec.db.nxd.NXDSession;
import ro.dalvetec.db.nxd.NXDURLConnection;
import ro.dalvetec.db.nxd.RelockCancelledException;
import ro.dalvetec.db.nxd.diff.DiffProvider;
import ro.dalvetec.find.FindableResource;
import ro.dalvetec.ui.View;

public class ExistResource extends AbstractNXDResource
{
  private static final Logger log = LogManager.getLogger(ExistResource.class);
  
  /**
   * The resource.
   */
  protected Resource resource;

  /**
   * Constructor.
   * 
   * @param resource resource.
   * @param session session.
   * @param Locator XmlDB locator.
   */
  public ExistResource(Resource resource, NXDSession session, NXDLocator Locator)
  {
    super(session, Locator);
    this.resource = resource;
    setPath(Locator.getPath());
  }

  /**
   * Get tooltip.
   * 
   * @return tooltip.
   */
  public String getTooltip()
  {
    String tooltip = super.getTooltip();
    try
    {
      if (!"XMLResource".equals(resource.getResourceType()))
      {
        tooltip += " (" + messages.getString("Binary_content_type") + ")";
      }
    }
    catch (XMLDBException e)
    {
      // ignore
    }
    return tooltip;
  }

  /**
   * Unlock the resource addressed by the given URL.
   * 
   * @param url The resource URL.
   * 
   * @return always <code>false</code>.
   */
  public boolean unlock(URL url)
  {
    // The session is cast to ExistSession, so this resource must only be created inside an eXist
    // session; any other session type fails here with a ClassCastException.
    ExistSession eSession = (ExistSession) getSession();
    try
    {
      NXDURLConnection.ParsedURL parsedUrl = NXDURLConnection
          .parseUrl(url);
      // parseUrl may return null for a URL it cannot parse; the user is then told, and nothing is
      // unlocked.
      if (parsedUrl != null)
      {
        eSession.unlockResource(eSession.createNXDLocator(parsedUrl.path));
      }
      else
      {
        presentMessage(new ro.dalvetec.db.core.DBMessage(2,
            "Could not unlock the resource " + location.toString(), null));
      }
    }
    catch (IOException eio)
    {
      if (log.isDebugEnabled())
      {
        log.debug(eio, eio);
      }
      presentMessage(new ro.dalvetec.db.core.DBMessage(eio, null));
    }
    // The result is false on every path, including a successful unlock, so callers cannot use it
    // to detect success.
    return false;
  }

  /**
   * Check the lock of the resource before opening it.
   * 
   * @param url The resource URL.
   * 
   * @throws RelockCancelledException when the user does not want to relock the resource.
   * @throws IOException when the resource is not found.
   */
  public void lock(URL url) throws RelockCancelledException, IOException
  {
    try
    {
      UserManagementService ums = (UserManagementService) resource
          .getParentCollection().getService("UserManagementService", "1.0");
      // The resource is looked up again by id in its parent collection, so a resource deleted
      // since it was listed is reported as not found instead of being opened.
      if (resource.getParentCollection().getResource(resource.getId()) == null)
      {
        throw new IOException(messages.getString("XmlDb_resource_not_found"));
      }
      String owner;
      // hasUserLock returns the name of the user holding the lock, or null when there is no lock.
      if ((owner = ums.hasUserLock(resource)) != null)
      {
        String mess = "Resource is already locked by user " + owner
            + ". Should I try to relock it?";
        
        // Ask whether the resource should be relocked.
        if (getSession().getDialogsProvider().showConfirmDialog(mess) == 1)
        {
          throw new RelockCancelledException();
        }
      }
    }
    catch (XMLDBException e)
    {
      // A database error while checking the lock does not stop the open; the user is only told
      // that the resource opens read-only.
      getSession().presentMessage(new ro.dalvetec.db.core.DBMessage(1,
          "Could not lock the resource, opening Read-Only: " + getLocator().getPath(), null));
    }
  }

  /**
   * Get the name of the resource, decoded from its id.
   * 
   * @return the name of the resource.
   */
  public String getName()
  {
    // The id is kept in its encoded URL form, so it is decoded for display; rename encodes the new
    // name again with URLUtil.correct.
    return URLUtil.uncorrect(getResourceId());
  }

  /**
   * Gets the resource id.
   * 
   * @return the resource id.
   */
  private String getResourceId()
  {
    try
    {
      return resource.getId();
    }
    catch (XMLDBException e)
    {
      log.error(e, e);
      // If the id cannot be read, a localized placeholder is returned instead of the real id, so
      // later URI or copy calls built on it will target that placeholder.
      return messages.getString("Name");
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
   * Rename the resource.
   * 
   * @return <code>true</code> if the resource was renamed.
   */
  public boolean rename() 
  {
    String newName = getSession().getDialogsProvider().showInputDialog(
      messages.getString("Enter_resource_name"), null, getName());
    
    if (isValidName(newName))
    {
      try
      {
        CollectionManagementService ms = (CollectionManagementService) resource
            .getParentCollection().getService("CollectionManagementService",
                "1.0");
        // Passing a null target collection and only a new name renames the resource inside its
        // current collection; false selects a move, not a copy.
        XmldbURI target = XmldbURI.create(URLUtil.correct(newName, true));
        XmldbURI res = XmldbURI.create(getResourceId());
        
        Collection collection = resource.getParentCollection();
        // The duplicate check uses the name as the user typed it, before encoding, so the existing
        // resource is never overwritten by the rename.
        if (collection != null && ExistCollection.containsResource(collection, newName, false))
        {
          presentMessage(new ro.dalvetec.db.core.DBMessage(
              2,
              messages.getString("Resource_already_exists") + ": " + newName,
              messages.getString("Rename")
          ));
          return false;
        }

        ExistCollectionUtil.copyOrMoveResource(ms, res, null, target, false);
        return true;
      }
      catch (Exception e)
      {
        if (log.isDebugEnabled())
        {
          log.debug(e, e);
        }
        presentMessage(new ro.dalvetec.db.core.DBMessage(e, messages.getString("Rename")));
      }
    }
    return false;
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
      // A given selection supplies the destination directly; without one, the user picks from the
      // collection paths of the database.
      if (selection != null)
      {
        collName = selection.getXPathExpression();
      }
      else
      {
        String[] cols = null;
        try
        {
          // If listing the collections fails, cols stays null and the dialog is shown with no
          // choices, so the user must type a path.
          cols = ExistSession.getCollectionPaths(
              ((ExistSession) getSession()).getDatabase(), 
              ((ExistSession) getSession()).getSessionInfo(), 
              resource.getParentCollection(), true);
        }
        catch (XMLDBException e)
        {
          if (log.isDebugEnabled())
          {
            log.debug(e, e);
          }
        }
        
        collName = dialogsProvider.showInputDialog(
            messages.getString("Select_destination"), 
            cols, 
            null);
      }

      // A cancelled dialog (null) or an empty answer aborts quietly and returns null without
      // touching the database.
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
      // Only the collection path of the target URI is joined to the server URL, together with the
      // session credentials, to open the destination collection for the duplicate check.
      String collPath = target.getCollectionPath();
      Collection coll = ((ExistSession) getSession()).getCollection(
          serverInfo.getURL() + collPath, serverInfo.getUsername(),
          serverInfo.getPassword());

      if (coll != null
          && ExistCollection.containsResource(coll, getResourceId(), false))
      {
        throw new ro.dalvetec.db.base.DBException(messages
            .getString("Resource_already_exists")
            + ": " + getName());
      }
      
      // The resource keeps its name because no new name is passed, and copy is the inverse of
      // move.
      ExistCollectionUtil.copyOrMoveResource(ms, res, target, null, !move);
      return collName;
    }
    catch (ro.dalvetec.db.base.DBException e)
    {
      // DBExceptions, such as the duplicate error above, are rethrown as they are so that they are
      // not wrapped twice by the generic handler below.
      throw e;
    }
    catch (Exception e)
    {
      throw new ro.dalvetec.db.base.DBException(e, this);
    }
  }

  /**
   * @see ro.dalvetec.db.nxd.AbstractNXDResource#getAction(java.lang.Class)
   */
  public DBAction getAction(Class type)
  {
    if (OpenAction.class.equals(type))
    {
      return new AbstractNXDResource.OpenResourceAction(this);
    }
    else if (PropertiesAction.class.equals(type))
    {
      return new NXDPropertiesAction(this);
    }
    else
    {
      return super.getAction(type);
    }
  }

  /**
   * @see ro.dalvetec.db.nxd.AbstractNXDResource#getKind()
   */
  public int getKind()
  {
    // Constant kind value returned for every resource of this class.
    return 1;
  }

  /**
	 * Get the properties of the resource.
	 * 
	 * @return the properties, by name.
	 */
  public Map getProperties()
  {
    Map properties = new LinkedHashMap();
		try
		{ 
			// Resources not of eXist type give an empty map rather than an error.
			if (resource instanceof EXistResource)
			{
				EXistResource eResource = (EXistResource)resource;
				properties.put("Name", getLocator().getPath());
				properties.put("Mime type", eResource.getMimeType());

				// A new formatter is made on each call because SimpleDateFormat is not
				// thread-safe.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				properties.put("Created", sdf.format(eResource.getCreationTime()));
				properties.put("Last modified", sdf.format(eResource.getLastModificationTime()));
				try
				{
				  // NoSuchMethodError is caught because getContentLength may not exist in the
				  // eXist client library linked at run time; the size row is then simply left out.
				  properties.put("Size", "" + eResource.getContentLength());
				} catch(NoSuchMethodError err) {
				  // The size is skipped when the method is not available.
				}
				ExistCollection.addPermissions(properties, eResource.getPermissions());
			}
		}
		catch (XMLDBException e)
		{
			log.warn("Error when get properties " + e, e);
		}
		
    return properties;
    
  }

  /**
   * @see ro.dalvetec.db.nxd.AbstractNXDResource#acceptsAdapter(Object, boolean)
   */
	public boolean acceptsAdapter(Object adapter, boolean exist)
	{
		if (adapter instanceof ResourceAdapter)
		{
			// Resource adapters are always refused for this class; all other adapters are decided
			// by the superclass.
			return false;
		}
		return super.acceptsAdapter(adapter, exist);
	}

	/**
	 * @see ro.dalvetec.db.nxd.AbstractNXDResource#createBackup(java.lang.String)
	 */
	@Override
	public FindableResource createBackup(String backupType) throws IOException
	{
    NXDSession session = (NXDSession) getSession();

    try
    {
      // The backup is named after the resource id with the backup type appended, for example
      // "a.xml" with type "bak" gives "a.xml.bak", and it is placed in the same collection.
      String backupName =  getResourceId() + "." + backupType;
      CollectionManagementService cms = (CollectionManagementService) resource
          .getParentCollection().getService("CollectionManagementService",
              "1.0");
      // This relies on the parent being an ExistCollection; any other parent type fails with a
      // ClassCastException.
      ExistCollectionUtil.copyOrMoveResource(
          cms,
          XmldbURI.create(getResourceId()), // source resource
          XmldbURI.create(((ExistCollection) getParent()).collection.getName()), // target collection
          XmldbURI.create(backupName), // resource name
          true // copy
      );
      
      DiffProvider diff = getSession().getDialogsProvider().getDiffProvider();
      if (diff != null)
      {    
        diff.update(this);
      }
      
      Resource res = resource.getParentCollection().getResource(backupName);
      return new ExistResource(
          res, 
          session, 
          session.createNXDLocator(resource.getParentCollection().getName().substring(1) + "/" + res.getId()));
    }
    catch (XMLDBException e)
    {
      throw new IOException(
          "Backup cannot be created. Please disable backup option.", e);
    }
    catch (ro.dalvetec.db.base.DBException e)
    {
      throw new IOException(
          "Backup cannot be created. Please disable backup option.", e);
    }
	}
}
