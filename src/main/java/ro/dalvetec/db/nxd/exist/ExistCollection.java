/*
 * Wraps an XML:DB collection from an eXist database as a browsable tree node. Listing builds one
 * child node per sub-collection and per resource. User-driven create, rename, move, copy and
 * remove go through the parent's or this collection's CollectionManagementService via
 * CollectionManagement, and failures are shown with presentMessage or thrown as
 * DBOperationException. The `collection` field is the shared handle, and renameCollection replaces
 * it after the move. The inner CollectionFileStore writes files, text and streams into a
 * collection, choosing the MIME type from the session and falling back to binary.
 */
package ro.dalvetec.db.nxd.exist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.exist.util.MimeType;
import org.exist.xmldb.EXistResource;
import org.exist.xmldb.RemoteCollection;
import org.exist.xmldb.UserManagementService;
import org.exist.xmldb.XmldbURI;
import org.exist.xquery.util.URIUtils;
import org.xml.sax.InputSource;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.CollectionManagementService;

import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.actions.DeleteAction;
import ro.dalvetec.db.actions.NewFileAction;
import ro.dalvetec.db.actions.NodeAction;
import ro.dalvetec.db.actions.RenameAction;
import ro.dalvetec.db.actions.UploadAction;
import ro.dalvetec.db.common.DBOperationException;
import ro.dalvetec.db.common.UnacceptedChild;
import ro.dalvetec.db.core.DatabaseException;
import ro.dalvetec.db.core.DatabaseMessage;
import ro.dalvetec.db.core.StorageInfo;
import ro.dalvetec.db.dialogs.DialogsProvider;
import ro.dalvetec.db.nxd.NXDCollectionNode;
import ro.dalvetec.db.nxd.NXDNewFileAction;
import ro.dalvetec.db.nxd.NXDNode;
import ro.dalvetec.db.nxd.NXDSession;
import ro.dalvetec.ui.MainFrame;

/**
 * Wrapper over an eXist collection.
 * 
 */
public class ExistCollection extends NXDCollectionNode {
  /**
   * Logger for logging.
   */
  private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ExistCollection.class.getName());

  /**
   * The wrapped collection.
   */
  Collection collection;

  /**
   * Constructor.
   * 
   * @param collection The wrapped collection.
   * @param session The session.
   */
  public ExistCollection(Collection collection, NXDSession session) {
    // The superclass must be set up with the session before the XPath expression can be stored on
    // it.
    super(session);
    
    this.collection = collection;
    try {
      // The expression is the collection's full path, such as "/db/docs"; isNotDatabaseRoot
      // compares it with "/db". If the name cannot be read, the error is logged and the expression
      // is left unset.
      setXPathExpression(collection.getName());
    } catch (XMLDBException e) {
      log.error(e.toString(), e);
    }
  }

  /**
   * Lists the child collections and resources of this collection.
   * 
   * @return The browsable items list.
   * @throws DBOperationException
   * @throws DatabaseException
   */
  public List getInternalList(boolean forceLoad) throws DBOperationException, DatabaseException {
    // forceLoad is not read. The result lists all sub-collections first and then all resources,
    // each with this node as parent.
    try {
      NXDSession ses = getSession();
      List list = new ArrayList();
      NXDCollectionNode childItem = null;
      // Add all the eXist collections
      String[] collectionArray = CollectionAccess.getChildCollectionNames(this.collection);
      for (int i = 0; i < collectionArray.length; i++) {
        // A name listed by the server can still resolve to no collection; such entries are skipped
        // with a warning, so the list can be shorter than the name arrays.
        Collection child = this.collection.getChildCollection(collectionArray[i]);
        if (child == null) {
          log.warn("Null child detected for " + this.collection.getName() + " Pos " + i);
          continue;
        }
        childItem = new ExistCollection(child, ses);
        childItem.setParent(this);
        list.add(childItem);
      }
      
      // Add all the eXist resources.
      String[] resourceArray = CollectionAccess.getResourceNames(collection);
      for (int i = 0; i < resourceArray.length; i++) {
        Resource rc = this.collection.getResource(resourceArray[i]);
        if (rc == null) {
          log.warn("Null resource on pos " + i + " Arrays " + Arrays.asList(resourceArray));
          continue;
        }
        
        // The locator path drops the first character of the collection path and appends the
        // resource id; for example, "/db/docs" and "a.xml" give "db/docs/a.xml".
        ExistResource node = new ExistResource(
            rc, ses, ses.createNXDLocator(
                collection.getName().substring(1) + '/' + rc.getId()));
        node.setParent(this);
        list.add(node);
      }
      return list;
    } catch (XMLDBException e) {
      if (log.isDebugEnabled()) {
        log.debug(e.toString(), e);
      }
      // Any XML:DB failure while listing is rethrown with this node attached, so the caller knows
      // which collection failed.
      throw new DBOperationException(e, this);
    }
  }

  public String getName() {
    // The display name is only the last path segment, passed through URLUtil.uncorrect.
    return URLUtil.uncorrect(getFileName());
  }
  
  /**
   * Returns the name of the file just without the parent part
   */
  private String getFileName() {
    try {
      // A node without a collection yields an empty name instead of failing.
      if (this.collection == null){
        return "";
      }
      // File.getName keeps the text after the last separator; for example, "/db/docs" gives
      // "docs". rename and transfer use this segment as the source relative to the parent.
      return new File(this.collection.getName()).
        getName();
    } catch (XMLDBException e) {
      // On failure the exception message stands in as the name, so callers always get a string.
      return e.getMessage();
    }
  }

  /**
   * Removes this collection.
   */
  public void removeCollection() throws DBOperationException {
    // remove it from the parent collection
    try {

      // Removal is requested from the parent's management service with this collection's full
      // path. getAction withholds DeleteAction for a collection with no parent.
      CollectionManagementService parent = (CollectionManagementService) collection
          .getParentCollection().getService("CollectionManagementService", "1.0");
      XmldbURI fileXmldbURI = XmldbURI.create(collection.getName());

      CollectionManagement
          .removeCollection(parent, fileXmldbURI);
    } catch (DBOperationException e) {
      // A DBOperationException from the helper is rethrown as is, so it is not wrapped a second
      // time by the generic catch below.
      throw e;
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug(e.toString(), e);
      }
      throw new DBOperationException(e, this);
    }
  }

  /**
   * Creates a child collection with a name given by the user.
   */
  public boolean createCollection() {
    DialogsProvider dialogs = getSession().getDialogsProvider();
    String newCollection = dialogs.showInputDialog(messages.getString("Enter_collection_name"),
        null, null);

    // The typed name is converted with URLUtil.correct before validation, so the duplicate check
    // and creation both use the converted form.
    newCollection = URLUtil.correct(newCollection, true);

    if (isValidName(newCollection)) {
      Collection coll = null;
      // test if a collection already exists with that name
      try {
        // An existing sub-collection with the same converted name is reported with a severity 2
        // message and nothing is created.
        if (containsChild(this.collection, newCollection, true)){
          presentMessage(new DatabaseMessage(2, messages
              .getString("Collection_already_exists")
              + ": " + URLUtil.uncorrect(newCollection), messages.getString("New_collection")));
          return false;
        }
        
        CollectionManagementService mgt = (CollectionManagementService)
            this.collection.getService("CollectionManagementService", "1.0");
        // The new collection is created relative to this collection through its own management
        // service.
        coll = CollectionManagement.createCollection(mgt, XmldbURI.create(newCollection));

        if (coll == null){
          presentMessage(
              new DatabaseMessage(2, 
              "Could not create a collection for "
              + URLUtil.uncorrect(newCollection), messages.getString("New_collection")));
          return false;
        } 
        else {
          return true;
        }
      } catch (Exception e) {
        if (log.isDebugEnabled()) {
          log.debug(e.toString(), e);
        }
        // Errors are shown to the user and the method falls through to return false.
        presentMessage(new DatabaseMessage(e, messages.getString("New_collection")));
      }
      finally{
        // The returned handle is only used to confirm success, so it is closed on every path where
        // one was obtained.
        if (coll != null){
          try {
            coll.close();
          } catch (XMLDBException e) {
            if (log.isDebugEnabled()) {
              log.debug(e.toString(), e);
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Rename (eXist service).
   */
  public boolean renameCollection() {
    DialogsProvider dialogs = getSession().getDialogsProvider();
    try {
      // The input dialog is prefilled with the current display name.
      String newName =
        dialogs.showInputDialog(
            messages.getString("Enter_collection_name"), 
            null,
            getName());
      if (!isValidName(newName)) {
        return false;
      }
      
      Collection parentColl = this.collection.getParentCollection();
      if (parentColl != null){
        // The duplicate check uses the converted name, matching the form the server lists. It is
        // skipped when there is no parent.
        if (containsChild(parentColl, URLUtil.correct(newName, true), true)){
          presentMessage(new DatabaseMessage(2, messages.getString("Collection_already_exists")
              + ": " + newName, messages.getString("Rename")));
          return false;
        }
      }

      CollectionManagementService mgt = (CollectionManagementService) this.collection
          .getParentCollection().getService("CollectionManagementService", "1.0");
      XmldbURI newTarget = XmldbURI.create(URLUtil.correct(newName, true));

      // The move runs in the parent's service with this collection's last segment as the source, a
      // null destination and the converted new name as the new name, with the copy flag false.
      // transferCollection instead passes a destination and a null name.
      CollectionManagement.moveOrCopy(mgt,
          XmldbURI.create(getFileName()), null, newTarget, false);

      // Update the connection to the new collection
      DBConnectionInfo connInfo = getSession().getSessionInfo();
      // The corrected name is used here, as in the move target above.
      String newCollPath = connInfo.getURL() + this.collection.getParentCollection().getName() + "/" + newTarget;
      // The old handle points at the old path, so the field is replaced by a collection opened at
      // the connection URL plus parent path plus the new name. For example, parent "/db/p" and
      // name "q" give the URL followed by "/db/p/q".
      this.collection = ((ExistSession)getSession()).getCollection(
          newCollPath,
          connInfo.getUsername(),
          connInfo.getPassword());
      
      return true;
      
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug(e.toString(), e);
      }
      presentMessage(new DatabaseMessage(e, messages.getString("Rename")));
      return false;
    }
  }

  /**
   * Gets the known actions callback for eXist DB 
   * 
   * @param knownAction The requested action,
   * 
   * @return The action or <code>null</code> if not available.
   * 
   * @see ro.dalvetec.db.nxd.NXDCollectionNode#getAction(java.lang.Class)
   */
  @Override
  public NodeAction getAction(Class knownAction) {
    try{
      // A collection without a parent is the root, and rename and delete are withheld for it by
      // returning null.
      if (this.collection.getParentCollection() == null){
        if (RenameAction.class.equals(knownAction) || 
            DeleteAction.class.equals(knownAction)){
          // not available for the root collection
          return null;
        }
      }
    } 
    catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug(e.toString(), e);
      }
      // If the parent check fails, the error is shown but the lookup still continues to the
      // actions below.
      presentMessage(new DatabaseMessage(2, e.getMessage(), getName()));
    }
    
    // New-file and upload actions are built here for this node; every other action type is left to
    // the superclass.
    if (NewFileAction.class.equals(knownAction)){
      return new NXDNewFileAction(this);
    } 
    else if (UploadAction.class.equals(knownAction)){
      return new NXDCollectionNode.UploadFilesAction(this);
    }
    return super.getAction(knownAction);
  }
  
  /**
   * Moves this collection.
   */
  public String moveTarget(StorageInfo target, MainFrame mainFrame) {
    // The target node's XPath expression names the destination parent. A null target makes
    // transferCollection ask the user instead.
    String targetPath = null;
    if (target != null){
      targetPath = target.getXPathExpression();
    }
    return transferCollection(targetPath, true);
  }

  /**
   * Copies this collection.
   */
  public String copyTarget(StorageInfo source, MainFrame mainFrame) {
    // Same as moveTarget, but the transfer keeps the source, because the copy flag is set.
    String target = null;
    if (source != null){
      target = source.getXPathExpression();
    }
    return transferCollection(target, false);
  }
  
  /**
   * Copy or move a collection. 
   * @param requestedTargetParent The desired collection parent. <code>null</code>
   * when non available.
   * @param move <code>true</code> when this is a move operation.
   * @return <code>null</code> when nothing was done (failure).
   */
  private String transferCollection(String requestedTargetParent, boolean move) {
    DialogsProvider dialogs = getSession().getDialogsProvider();
    String action = move ? "Move" : "Edit_Copy";
    try {
      String newLocation = null;
      // With no destination given, the user picks from a sorted list of the database's
      // collections. If listing fails, the dialog is shown with no choices.
      if (requestedTargetParent == null){
        String[] availableCollections = null;
        try{
          availableCollections = 
              ExistSession.getSortedCollections(((ExistSession)getSession()).getDatabase(),
                  getSession().getSessionInfo(), this.collection, false);
        } catch (XMLDBException e) {
          if (log.isDebugEnabled()){
            log.debug(e.toString(), e);
          }
        }
        newLocation = dialogs.showInputDialog(
            messages.getString("Select_destination"), 
            availableCollections, 
            requestedTargetParent);
      }
      else{
        newLocation = requestedTargetParent;
      } 
      
      // A cancelled or empty choice ends the transfer with null, meaning nothing was done.
      if (newLocation == null || "".equals(newLocation)) {
        if (log.isDebugEnabled()){
          log.debug("Invalid new collection name: " + newLocation);
        }
        return null;
      }
      
      // The transfer runs through the parent's service, with this collection's last segment as the
      // source.
      CollectionManagementService mgt = (CollectionManagementService) this.collection
          .getParentCollection().getService("CollectionManagementService", "1.0");
      String collName = getFileName();
      XmldbURI coll = XmldbURI.create(collName);
      XmldbURI newTarget = XmldbURI.create(newLocation);

      DBConnectionInfo connInfo = getSession().getSessionInfo();
      // The destination is opened only to check for a name clash; for example, moving "docs" into
      // "/db/archive" that already holds "docs" is refused.
      String newCollPath = newTarget.getCollectionPath();
      Collection targetColl = 
        ((ExistSession)getSession()).getCollection(connInfo.getURL() + newCollPath,
            connInfo.getUsername(),
            connInfo.getPassword());
      boolean exists = targetColl != null && containsChild(targetColl, collName, true);
      if (targetColl != null) {
        // The destination handle is closed right after the check, before the clash decides the
        // outcome.
        targetColl.close();
      }
      if (exists){
        presentMessage(new DatabaseMessage(2, messages.getString("Collection_already_exists")
                + ": " + getName(), messages.getString(action)));
        return null;
      }

      // A null new name keeps the current name, and the copy flag is the inverse of move. The
      // chosen location is returned so the caller can refresh it.
      CollectionManagement.moveOrCopy(
          mgt,
          coll, newTarget, null, !move);
      return newLocation;
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug(e.toString(), e);
      }
      presentMessage(new DatabaseMessage(e, messages.getString(action)));
    }
    return null;
  }

  /**
   * Check if the collection contains a particular child.
   * 
   * @param collection The collection.
   * @param childName The child name to test.
   * @param directory <code>true</code> if the child is expected to be a directory (collection).
   * @return <code>true</code> if the collection contains a child with the given name.
   * @throws XMLDBException
   */
  public static boolean containsChild(
      Collection collection, String childName, boolean directory) 
  throws XMLDBException {
    
    // The scan is a linear, case-sensitive exact match over either sub-collection names or
    // resource names, chosen by `directory`. An empty collection yields false. Callers must pass
    // names in the same converted form the server lists.
    int col = 0;
    boolean ret = false;
    String[] childrenArray = null;
    if (directory){
      childrenArray = CollectionAccess.getChildCollectionNames(collection);
    }
    else {
      childrenArray = CollectionAccess.getResourceNames(collection);
    }

    while (col < childrenArray.length) {
      if (childName.equals(childrenArray[col])) {
        ret = true;
        break;
      }
      col++;
    }
    
    return ret;
  }

  @SuppressWarnings("unchecked")
  public Map getProperties() {
    // A LinkedHashMap keeps the keys in insertion order (Name, Created, Owner, Group), which fixes
    // their display order.
    LinkedHashMap map = new LinkedHashMap();
    try {
      // Unlike getName, this shows the full path, for example "/db/docs".
      map.put("Name", URLUtil.uncorrect(this.collection.getName()));
      // The creation time is only read for remote collections, so other collections have no
      // "Created" entry.
      if (this.collection instanceof RemoteCollection){
        RemoteCollection remColl = (RemoteCollection)this.collection;
          SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          map.put("Created", fmt.format(CollectionAccess.getCreationTime(remColl)));
      }
      
      UserManagementService umgt = (UserManagementService) 
          this.collection.getService("UserManagementService", null);
      if (umgt != null) {
        Object perms = umgt.getPermissions(this.collection);
        putOwnerAndGroup(map, perms);
      }
      
    } catch (XMLDBException e) {
      // A failure part way through is logged, and the entries gathered so far are still returned.
      log.warn("Error when get properties " + e,e);
    }
    
    return map;
  }
  
  /**
   * Retrieve the owner and group info.
   * 
   * @param propMap The target map.
   * @param perms Collection permissions.
   */
  public static void putOwnerAndGroup(Map propMap, Object perms) {
    // These defaults stay in place when perms is null or when the reflective calls fail.
    String owner = "Not available";
    String group = "Not available";
    try {
      if (perms != null) {
        // Reflection lets this handle any permission object with getOwner and getGroup. When the
        // returned value has no getName, its toString is used instead. If getOwner returns null,
        // the fallback toString also fails, the outer catch logs it, and both values keep their
        // defaults.
        Object array = perms.getClass().getMethod("getOwner").invoke(perms);
        try{
          owner = (String) array.getClass().getMethod("getName").invoke(array);
        } catch (Exception e){
          owner = array.toString();
        }
        array = perms.getClass().getMethod("getGroup").invoke(perms);
        try{
          group = (String) array.getClass().getMethod("getName").invoke(array);
        } catch (Exception e){
          group = array.toString();
        }
      }
    } catch (Exception e) {
      log.error(e.toString(), e);
    }

    // Both keys are always written, whatever happened above.
    propMap.put("Owner", owner);
    propMap.put("Group", group);
  }  

  /*
   * @see ro.dalvetec.db.nxd.NXDCollectionNode#acceptsChild(java.lang.Object, boolean)
   */
  @Override
  public boolean acceptsChild(Object importResult, boolean isFolder) {
    // Imports marked as UnacceptedChild are rejected before the superclass gets a say.
    return !(importResult instanceof UnacceptedChild) && super.acceptsChild(importResult, isFolder);
  }

  /*
   * @see ro.dalvetec.db.nxd.NXDCollectionNode#isNotDatabaseRoot()
   */
  @Override
  public boolean isNotDatabaseRoot() {
    // "/db" is treated as the database root, in addition to whatever the superclass checks.
    return !"/db".equals(getXPathExpression()) && super.isNotDatabaseRoot();
  }

  /*
   * @see ro.dalvetec.db.nxd.NXDCollectionNode#createFileStore()
   */
  public FileStore createFileStore() {
    // The store shares this node's current collection handle, so it writes directly into this
    // collection.
    return new CollectionFileStore(collection);
  }

  /**
   * Stores files in an eXist Collection
   * 
   *
   */
  private class CollectionFileStore implements FileStore {

    /**
     * The collection where to store the files.
     */
    private Collection collection = null;
    
    /**
     * Collection creation service.
     */
    private CollectionManagementService managementService = null;
    
    /**
     * Constructor.
     * 
     * @param collection the collection where to store the files.
     */
    public CollectionFileStore(Collection collection) {
      // The management service is looked up once and reused by descendInto and openCollection. If
      // the lookup fails, the field stays null.
      this.collection = collection;
      try {
        this.managementService = (CollectionManagementService)this.collection.getService("CollectionManagementService", "1.0");
      } catch (XMLDBException e) {
        if (log.isDebugEnabled()) {
          log.debug(e.toString(), e);
        }
      }
    }
    
    /**
     * Returns true if the collection contains the specified file.
     */
    public boolean containsFile(File file) throws DBOperationException {
      try {
        // The local file's type decides whether collection names or resource names are searched.
        // The plain file name is compared without URLUtil.correct.
        return containsChild(collection, file.getName(), file.isDirectory());
      } catch (XMLDBException e) {
        throw new DBOperationException(unwrapException(e));
      }
    }

    /**
     * Stores the specified file in the current collection
     * @param fileToStore is the file to store. Must not be a directory 
     */
    public void storeFile(File fileToStore) throws DBOperationException {
      XmldbURI localUri = null;
      
      try {
        // The name is encoded as an XML:DB URI segment; a name that cannot be encoded aborts with
        // the file's absolute path in the message.
        localUri = URIUtils.encodeXmldbUriFor(fileToStore.getName());
      } catch (URISyntaxException e) {
        throw new DBOperationException(fileToStore.getAbsolutePath() + " could not be encoded as a URI", e);
      }

      // The MIME type is chosen by file name. An unknown suffix, or a type with no XML:DB kind,
      // falls back to binary.
      MimeType mime = ((ExistSession)getSession()).getContentType(fileToStore.getName());
      if (mime == null || mime.getXMLDBType() == null){
        if (log.isDebugEnabled()) {
          log.debug("\nFile " + fileToStore.getName() + " has an unknown suffix. Assuming binary type.\n");
        }
        mime = MimeType.BINARY_TYPE;
      }

      try {
        // The MIME name is set explicitly on the resource, in addition to the type chosen at
        // creation.
        Resource res = CollectionAccess.createResource(collection, localUri.toString(), mime);
        ((EXistResource)res).setMimeType(mime.getName());

        InputSource is = new InputSource();
        FileInputStream fileInputStream = null;
        try {
          fileInputStream = new FileInputStream(fileToStore);
          is.setByteStream(fileInputStream);
          try {
            // The system id is the file's URL; if no URL can be formed, the content is stored
            // without one.
            is.setSystemId(URLUtil.correct(fileToStore).toString());
          } catch (MalformedURLException mue) {
            // Ignored
          }
          // Content is set and stored while the stream is open. The finally block closes the
          // stream on every path after it was opened.
          res.setContent(is);
          this.collection.storeResource(res);
        } finally {
          if (fileInputStream != null){
            try {
              fileInputStream.close();
            } catch (IOException e) {
              // Ignored
            }
          }
        }
      } catch (XMLDBException e) {
        // XML:DB errors are reduced to their innermost cause so the user sees the underlying
        // reason.
        throw new DBOperationException(unwrapException(e), ExistCollection.this);
      } catch (FileNotFoundException e) {
        throw new DBOperationException(e, ExistCollection.this);
      }
    }
    
    /**
     * Follows the cause chain down to the innermost exception.
     * 
     * @param e The exception to unwrap.
     * 
     * @return The unwrapped exception, or the initial one, if it is not actually wrapping anything.
     */
    private Exception unwrapException(Exception e){
      // The loop walks getCause while the cause is an Exception. For example, an XMLDBException
      // caused by an IOException with no cause returns the IOException, and a non-Exception cause
      // stops the walk at the last Exception.
      Exception toUnwrap = e;
      Throwable cause = toUnwrap;
      while (cause instanceof Exception){
        toUnwrap = (Exception) cause;
        cause = toUnwrap.getCause();
      }
      return toUnwrap;
    }

    /**
     * Descends into a new collection, creating it if it doesn't exists
     * 
     * @param collectionNameToCreate the collection to descend; non <code>null</code>
     * @return a FileStore representing the new collection
     * @throws DBOperationException
     */
    public FileStore descendInto(File collectionNameToCreate) throws DBOperationException {
      // Only the last segment of the local name is used; the collection is created under this
      // store's collection, and a new store wraps the result.
      XmldbURI coll = XmldbURI.create(collectionNameToCreate.getName());
      Collection col = CollectionManagement.createCollection(managementService, coll);
      return new CollectionFileStore(col);
    }

    /*
     * @see ro.dalvetec.db.nxd.NXDCollectionNode.FileStore#storeText(java.lang.String, java.lang.String)
     */
    public NXDNode storeText(String entryName, String textContent) throws DBOperationException {
      // The entry name is converted once and used for both the MIME lookup and the resource id.
      String localRemoteEntryName = 
        URLUtil.correct(entryName, true);
      MimeType mime = ((ExistSession)getSession()).getContentType(localRemoteEntryName);
      if (mime == null || mime.getXMLDBType() == null){
        if (log.isDebugEnabled()) {
          log.debug("\nFile " + localRemoteEntryName + " has an unknown suffix. Assuming binary type.\n");
        }
        mime = MimeType.BINARY_TYPE;
      }
      
      try{
        Resource res = CollectionAccess.createResource(collection, localRemoteEntryName, mime);
        ((EXistResource)res).setMimeType(mime.getName());
        res.setContent(textContent);
        collection.storeResource(res);
        NXDSession ses = getSession();
        // The returned node gets a locator built the same way as in getInternalList, so it matches
        // the nodes produced by browsing.
        return new ExistResource(
            res, ses, 
            ses.createNXDLocator(
                collection.getName().substring(1) + '/' + res.getId()));
      }
      catch (XMLDBException e) {
        throw new DBOperationException(unwrapException(e));
      }
    }

    /*
     * @see ro.dalvetec.db.nxd.NXDCollectionNode.FileStore#openCollection(java.lang.String)
     */
    public FileStore openCollection(String remoteCollPath) throws DBOperationException {
      // The whole path is converted and passed to the collection-creating helper, so opening goes
      // through creation as well.
      XmldbURI coll = 
        XmldbURI.create(URLUtil.correct(remoteCollPath, true));
      Collection col = CollectionManagement.createCollection(managementService, coll);
      return new CollectionFileStore(col);
    }

    /*
     * @see ro.dalvetec.db.nxd.NXDCollectionNode.FileStore#containsEntry(java.lang.String, boolean)
     */
    public boolean containsEntry(String entryName, boolean isFolder) throws DBOperationException {
      try {
        // entryName is compared exactly as passed, with no URLUtil.correct applied.
        return containsChild(collection, entryName, isFolder);
      } catch (XMLDBException e) {
        throw new DBOperationException(unwrapException(e));
      }
    }

    /*
     * @see ro.dalvetec.db.nxd.NXDCollectionNode.FileStore#storeStream(java.lang.String, java.io.InputStream)
     */
    public NXDNode storeStream(String remoteEntryName, InputStream fileInputStream)
        throws DBOperationException {
      String localRemoteEntryName = 
        URLUtil.correct(remoteEntryName, true);
      MimeType mime = ((ExistSession)getSession()).getContentType(localRemoteEntryName);
      if (mime == null || mime.getXMLDBType() == null){
        if (log.isDebugEnabled()) {
          log.debug("\nFile " + localRemoteEntryName + " has an unknown suffix. Assuming binary type.\n");
        }
        mime = MimeType.BINARY_TYPE;
      }
      
      try{
        Resource res = CollectionAccess.createResource(collection, localRemoteEntryName, mime);
        ((EXistResource)res).setMimeType(mime.getName());
        InputSource is = new InputSource(fileInputStream);
        // The system id is the converted entry name rather than a local URL.
        is.setSystemId(localRemoteEntryName);
        res.setContent(is);
        collection.storeResource(res);
        // The caller's stream is closed here after the resource has been stored.
        fileInputStream.close();
        NXDSession ses = getSession();
        return new ExistResource(
            res, ses, ses.createNXDLocator(
                collection.getName().substring(1) + '/' + res.getId()));
      }
      catch (Exception e) {
        // Any failure, including one from closing the stream, is reported by its innermost cause,
        // without this node attached.
        throw new DBOperationException(unwrapException(e));
      }
    }
  }

}
