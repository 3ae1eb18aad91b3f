/*
 * Represents one Berkeley DB XML container, identified only by containerPath, as a node in the
 * session's tree, using the session's XmlManager for all work. It lists the container's documents
 * as BerkeleyDocument children, imports user-chosen files in one transaction, and removes or
 * renames the container. Listing and importing open their own container handles and free them in
 * finally blocks, except when a BerkeleyInternalError was caught. Failures are logged at debug
 * level and then either rethrown as DBConnectorException (listing) or shown to the user through
 * presentMessage.
 */
package ro.dalvetec.db.nxd.berkeley;

import com.sleepycat.dbxml.XmlContainer;
import com.sleepycat.dbxml.XmlDocument;
import com.sleepycat.dbxml.XmlDocumentConfig;
import com.sleepycat.dbxml.XmlException;
import com.sleepycat.dbxml.XmlInputStream;
import com.sleepycat.dbxml.XmlManager;
import com.sleepycat.dbxml.XmlResults;
import com.sleepycat.dbxml.XmlTransaction;
import com.sleepycat.dbxml.XmlUpdateContext;
import com.sleepycat.dbxml.XmlValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ro.dalvetec.db.core.DBMessage;
import ro.dalvetec.db.exceptions.DBConnectorException;
import ro.dalvetec.basic.util.URLUtil;

/**
 * Berkeley container instance.
 */
public class BerkeleyContainer extends ro.dalvetec.db.nxd.berkeley.AbstractBerkeleyContainer {
  private static Logger logger = Logger.getLogger(BerkeleyContainer.class.getName());
  
  /**
   * The path of the container.
   */
  private String containerPath;
  
  /**
   * Constructor.
   *
   * @param session The session.
   * @param containerPath The container path.
   */
  public BerkeleyContainer(BerkeleySession session, String containerPath) {
    super(session);
    this.containerPath = containerPath;
  }

  /*
   * (non-Javadoc)
   * @see ro.dalvetec.db.nxd.NXDNode#getName()
   */
  @Override
  public String getName() {
    // Keeps the text after the last backslash, so "C:\data\books.dbxml" gives "books.dbxml"; with
    // no backslash lastIndexOf yields -1 and the whole path is returned, and forward slashes are
    // not split.
    return containerPath.substring(containerPath.lastIndexOf('\\') + 1);
  }
  
  /*
   * (non-Javadoc)
   * @see ro.dalvetec.db.nxd.NXDNode#getInternalList(boolean)
   */
  @Override
  public List getInternalList(boolean groupedByFolder) throws DBConnectorException, ro.dalvetec.db.core.DBOperationException {
    BerkeleySession sess = (BerkeleySession) getSession();
    XmlManager xmlMgr = sess.getBerkeleyXMLManager();
    List result = new ArrayList();
    XmlDocumentConfig docConf = new XmlDocumentConfig();
    // Only each document's name is read below, so lazy documents are requested rather than fully
    // loaded ones.
    docConf.setLazyDocs(true);
    
    XmlResults res = null;
    XmlContainer cont = null;
    boolean internalError = false;
    // Set only when a BerkeleyInternalError is caught, so cleanup is skipped on that path and res and cont are left
    // undeleted.
    try {
      cont = xmlMgr.openContainer(containerPath);
      res = cont.getAllDocuments(docConf);
      while (res.hasNext()) {
        XmlValue xmlVal = res.next();
        XmlDocument xmlDoc = xmlVal.asDocument();
        if (logger.isDebugEnabled()) {
          logger.debug("File path: " + cont.getName() + "/" + xmlDoc.getName());
        }
        // The locator is the corrected container name and corrected document name joined by "/",
        // with URLUtil.correct called with true for the container part and false for the document
        // part.
        BerkeleyDocument document = new BerkeleyDocument(
            xmlDoc.getName(), 
            sess, 
            sess.createNXDLocator(
                URLUtil.correct(cont.getName(), true) + "/" + URLUtil.correct(xmlDoc.getName(), false)));
        document.setParent(this);
        
        result.add(document);
        
        // The name has already been copied into the BerkeleyDocument, so the native handles for
        // this value are released on each pass instead of piling up across a large container.
        xmlDoc.delete();
        xmlVal.delete();
      }
    } catch (XmlException e) {
      if(logger.isDebugEnabled()) {
        logger.debug(e, e);
      }
      // Only the message survives; the XmlException itself is logged just at debug level.
      throw new DBConnectorException(e.getMessage());
    } catch (BerkeleyInternalError ue) {
      if(logger.isDebugEnabled()) {
        logger.debug(ue, ue);
      }
      internalError = true;
      throw new DBConnectorException(ue.getMessage());
    } finally {
      if(!internalError) {
        if(res != null) {
          res.delete();
          res = null;
        }
        if(cont != null) {
          try {
            // A failure to close is only logged, so delete() still runs and the handle is
            // released.
            cont.close();
          } catch (XmlException e) {
            logger.debug(e, e);
          }
          cont.delete();
          cont = null;
        }
      }
    } 
    return result;    
  }

  /* (non-Javadoc)
   * Stores the files the user chooses in the container, all in one transaction.
   */
  public boolean addResources() {
    BerkeleySession sess = (BerkeleySession)getSession();
    XmlManager xmlMgr = sess.getBerkeleyXMLManager();
    // A cancelled or empty selection returns false before any transaction or container handle is
    // created.
    File[] selectedFiles = sess.getDialogsProvider().chooseFiles(0);
    if (selectedFiles == null || selectedFiles.length < 1){
      return false;
    }
    
    boolean internalError = false;
    XmlTransaction xt = null;
    File f = null;
    XmlContainer cont = null;
    try {
      xt = xmlMgr.createTransaction();
      // Opening the container inside the transaction ties every putDocument below to one commit or
      // abort.
      cont = xmlMgr.openContainer(xt, containerPath);
      for (int i = 0; i < selectedFiles.length; i++) {
        f = selectedFiles[i];
        // Unreadable files are skipped silently and do not make the import fail.
        if (f.canRead()) {
          XmlInputStream xmlIS = null;
          XmlUpdateContext uc = null;
          try {
            xmlIS = xmlMgr.createInputStream(new FileInputStream(f));
            uc = xmlMgr.createUpdateContext();
            // Each document is stored under the file's simple name, not its full path.
            cont.putDocument(xt, f.getName(), xmlIS, uc);
            if (logger.isDebugEnabled()) {
              logger.debug("Creating locator from " + cont.getName() + "/" + f.getName());
            }
            // Clearing f after a successful put means the catch blocks name a file only if it was
            // still being processed when the exception occurred.
            f = null;
          } finally {            
            if (xmlIS != null) {                  
              xmlIS.delete();                    
            }
            if (uc != null) {
              uc.delete();
            }
          }
        }
      }
      // Commit happens once, after the loop, so the files become visible together or not at all.
      xt.commit();
      return true;
    } catch (XmlException e) {
      if(logger.isDebugEnabled()) {
        logger.debug(e, e);
      }
      if (xt != null) {
        try {
          // Aborting rolls back the documents already stored from earlier files in this selection;
          // an abort failure is only logged.
          xt.abort();
        } catch (XmlException e1) {
          logger.error(e1, e1);
        } 
      }
      String additional = "Add resources transaction failed.\n";
      if (f != null){
        additional += "Could not parse the file " + f.getAbsolutePath() + ": ";
      }
      presentMessage(new DBMessage(2, 
          additional + e.getMessage(),
          getName()));
    } catch (FileNotFoundException e) {
      if(logger.isDebugEnabled()) {
        logger.debug(e, e);
      }
      if (xt != null) {
        try {
          xt.abort();
        } catch (XmlException e1) {
          logger.error(e1, e1);
        } 
      }
      String additional = "Add resources transaction failed.\n";
      if (f != null){
        additional += "Could not find the file " + f.getAbsolutePath() + ": ";
      }
      presentMessage(new DBMessage(2, 
          additional + e.getMessage(),
          getName()));
    } catch (BerkeleyInternalError ue) {
      if(logger.isDebugEnabled()) {
        logger.debug(ue, ue);
      }
      internalError = true;
      // Internal errors are reported under a fixed title instead of the container name.
      presentMessage(new DBMessage(2, 
        ue.getMessage(),
        "Berkeley XML DB"));
    } finally {
      // Handles are released only when no BerkeleyInternalError was caught; after a commit or an abort the transaction
      // handle is still deleted here.
      if(!internalError) {
        if(xt!= null) {
          xt.delete();
          xt = null;
        }
        if(cont!= null) {
          try {
            cont.close();
          } catch (XmlException e) {
            //ignore
          }
          cont.delete();
          cont = null;
        }
      } 
    }    
    // Reached only after one of the exceptions above was caught and reported.
    return false;
  }


  /*
   * (non-Javadoc)
   * @see ro.dalvetec.db.nxd.berkeley.AbstractBerkeleyContainer#remove()
   */
  @Override
  public void remove() {
    BerkeleySession sess = (BerkeleySession) getSession();
    XmlManager xmlMgr = sess.getBerkeleyXMLManager();
    try {
      // No container handle is opened here; the container is removed by its path.
      xmlMgr.removeContainer(containerPath);
    } catch(BerkeleyInternalError ue) {
      if(logger.isDebugEnabled()) {
        logger.debug(ue, ue);
      }
      presentMessage(new DBMessage(2, 
          ue.getMessage(),
          "Berkeley XML DB"));
    } catch(XmlException ue) {
      if(logger.isDebugEnabled()) {
        logger.debug(ue, ue);
      }
      // XmlException goes through the DBMessage constructor that takes the exception itself, with
      // the container name.
      presentMessage(new DBMessage(ue, getName()));
    }
  }
  
  /*
   * (non-Javadoc)
   * @see ro.dalvetec.db.nxd.berkeley.AbstractBerkeleyContainer#isFolder()
   */
  @Override
  public boolean isFolder() {
    return false;
  }
  
  /*
   * Container creation and rename-by-copy actions are not offered for containers.
   */
  @Override
  public ro.dalvetec.db.actions.BerkeleyAction getAction(Class act) {
    // Returns null for the two excluded action classes and delegates every other class to the
    // superclass.
    return !ro.dalvetec.db.actions.CreateContainerAction.class.equals(act) 
      && !ro.dalvetec.db.actions.RenameByCopyAction.class.equals(act) ? super.getAction(act) : null;
  }
  
  /**
   * Asks the user for a new container name and renames the container.
   * A missing or unknown extension is replaced with ".bdbxml".
   *
   * @return <code>true</code> if the container was renamed.
   */
  public boolean rename() {
    BerkeleySession sess = (BerkeleySession) getSession();
    XmlManager xmlMgr = sess.getBerkeleyXMLManager();
    try {
      // The dialog is pre-filled with the current full container path.
      String newName = getSession().getDialogsProvider().showInputDialog(messages.getString("Enter_container_name"), null, containerPath);
      if (newName != null && !"".equals(newName)) {
        String dbxmlExtension = ".dbxml";
        String bdbxmlExtension = ".bdbxml";
        // Examples: "books" becomes "books.bdbxml", "books.xml" becomes "books.bdbxml",
        // "books.dbxml" is kept; since the last dot anywhere is used, "dir.v1\books" becomes
        // "dir.bdbxml".
        int dotIndex = newName.lastIndexOf('.');
        if (dotIndex == -1) {
          newName = newName + bdbxmlExtension;
        } else if (!newName.substring(dotIndex).equals(dbxmlExtension) 
            && !newName.substring(dotIndex).equals(bdbxmlExtension)) {
          newName = newName.substring(0, dotIndex) + bdbxmlExtension;
        }
        xmlMgr.renameContainer(containerPath, newName);
        return true;
      }
      // Reached when the dialog returned null or an empty string, so no rename is attempted.
      if (logger.isDebugEnabled()) {
        logger.debug("Invalid new collection name: " + newName);
      }
      return false;
    } catch (XmlException e) {
      // Unlike the other handlers, this XmlException is presented without being logged.
      presentMessage(new DBMessage(2, e.getMessage(), getName()));
    } catch (BerkeleyInternalError ue) {
      if(logger.isDebugEnabled()) {
        logger.debug(ue, ue);
      }
      presentMessage(new DBMessage(2, 
          ue.getMessage(),
          "Berkeley XML DB"));
    }
    return false;
  }
  
  /*
   * Containers have no parent.
   */
  @Override
  public String getParentName() {
    // Containers report no parent name, so callers receive null.
    return null;
  }
  
  /*
   * (non-Javadoc)
   * @see ro.dalvetec.db.nxd.NXDCollectionNode#getXPathExpression()
   */
  @Override
  public String getXPathExpression() {
    // The full container path is returned unchanged as the XPath expression.
    return containerPath;
  }
}
