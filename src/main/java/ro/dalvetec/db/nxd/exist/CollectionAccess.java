package ro.dalvetec.db.nxd.exist;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;

/**
 * {@link ExistResourceUtil} under the names the collection nodes use.
 */
class CollectionAccess extends ExistResourceUtil {

  /**
   * Returns exactly what listChildCollections gives for this collection.
   */
  static String[] getChildCollectionNames(Collection collection) throws XMLDBException {
    return listChildCollections(collection);
  }
}
