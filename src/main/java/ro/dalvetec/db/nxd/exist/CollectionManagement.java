/*
 * Hands a move or copy of an eXist collection straight to the inherited copyOrMoveCollection,
 * under the name the collection nodes call.
 */
package ro.dalvetec.db.nxd.exist;

import org.exist.xmldb.XmldbURI;
import org.xmldb.api.modules.CollectionManagementService;

import ro.dalvetec.db.base.DBException;

/**
 * {@link ExistCollectionUtil} under the names the collection nodes use.
 */
class CollectionManagement extends ExistCollectionUtil {

  static void moveOrCopy(CollectionManagementService service, XmldbURI collection, XmldbURI targetCollection,
      XmldbURI newName, boolean copy) throws DBException {
    copyOrMoveCollection(service, collection, targetCollection, newName, copy);
  }
}
