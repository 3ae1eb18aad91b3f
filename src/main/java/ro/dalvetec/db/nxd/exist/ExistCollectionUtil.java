package ro.dalvetec.db.nxd.exist;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.exist.xmldb.XmldbURI;
import org.xmldb.api.base.Collection;
import org.xmldb.api.modules.CollectionManagementService;

import ro.dalvetec.db.base.DBException;

/**
 * Calls the XmldbURI based collection management methods by reflection.
 *
 */
public class ExistCollectionUtil
{
	/**
	 * Log.
	 */
	private static final Logger log = LogManager.getLogger(ExistCollectionUtil.class.getName());

	/**
	 * Create a new collection.
	 * 
	 * @param cmgtService The management service.
	 * @param newCollectionUri The new collection URI.
	 * 
	 * @return the new created collection.
	 */
	public static Collection createCollection(final CollectionManagementService cmgtService, final XmldbURI newCollectionUri)
			throws DBException {
		Collection rv = null;
		try {
			// The XmldbURI overload is found by reflection on the runtime class of the service, so
			// the code compiles against the String-only API but still needs the eXist
			// implementation at run time.
			Method method = cmgtService.getClass().getMethod(
				"createCollection", XmldbURI.class);
			rv = (Collection) method.invoke(cmgtService, newCollectionUri);
		} catch (InvocationTargetException exc) {

			// The exception thrown by the invoked method is unwrapped so that callers see the real
			// database error rather than the reflection wrapper.
			if (exc.getCause() != null) {
				throw new DBException(exc.getCause());
			}
			
			throw new DBException(exc);
					
		} catch (Throwable exc) {
			log.error(exc, exc);
			throw new DBException(exc);			
		}
		return rv;
	}
	
	/**
	 * Remove a collection.
	 * 
	 * @param cmgtService The management service.
	 * @param collectionUri The collection URI.
	 */
	public static void removeCollection(final CollectionManagementService cmgtService, final XmldbURI collectionUri)
			throws DBException {
		try {
			Method method = cmgtService.getClass().getMethod(
					"removeCollection", XmldbURI.class);
			method.invoke(cmgtService, collectionUri);
		} catch (InvocationTargetException exc) {
			
			if (exc.getCause() != null) {
				throw new DBException(exc.getCause());
			}
			
			throw new DBException(exc);
			
		} catch (Throwable exc) {
			log.error(exc, exc);
			throw new DBException(exc);
		}
	}
	
	/**
	 * Copy or move a resource.
	 * 
	 * @param cmgtService The management service.
	 * @param resourceUri The source uri.
	 * @param targetCollectionUri The target collection URI.
	 * @param newResourceUri The destination URI.
	 * @param copy <code>true</code> to copy.
	 */
	public static void copyOrMoveResource(final CollectionManagementService cmgtService,
			final XmldbURI resourceUri, final XmldbURI targetCollectionUri,
			final XmldbURI newResourceUri, final boolean copy) throws DBException {
		try {
			// The method name depends on copy; both variants take the same three XmldbURI
			// arguments, and a null target collection or null new name is passed through
			// unchanged.
			Method method = cmgtService.getClass().getMethod(
					copy ? "copyResource" : "moveResource", XmldbURI.class, XmldbURI.class, XmldbURI.class);
			method.invoke(cmgtService, resourceUri, targetCollectionUri, newResourceUri);
		} catch (InvocationTargetException exc) {

			if (exc.getCause() != null) {
				throw new DBException(exc.getCause());
			}
			
			throw new DBException(exc);
			
		} catch (Throwable exc) {
			log.error(exc, exc);
			throw new DBException(exc);			
		}
	}
	
  /**
   * Copy or move a collection.
   * 
   * @param cmgtService The management service.
   * @param resourceUri The source uri.
   * @param targetCollectionUri The target collection URI.
   * @param newResourceUri The destination URI.
   * @param copy <code>true</code> to copy.
   * @throws DBException when an exception occurs.
   */
  public static void copyOrMoveCollection(final CollectionManagementService cmgtService,
      final XmldbURI resourceUri, final XmldbURI targetCollectionUri,
      final XmldbURI newResourceUri, final boolean copy) throws DBException {
    try {
      // Collections use the method names copy and move, not copyResource and moveResource as
      // resources do.
      Method method = cmgtService.getClass().getMethod(
          copy ? "copy" : "move", XmldbURI.class, XmldbURI.class, XmldbURI.class);
      method.invoke(cmgtService, resourceUri, targetCollectionUri, newResourceUri);
    } catch (InvocationTargetException exc) {

      if (exc.getCause() != null) {
        throw new DBException(exc.getCause());
      }
      
      throw new DBException(exc);
      
    } catch (Throwable exc) {
      log.error(exc, exc);
      throw new DBException(exc);            
    }
  }
}
