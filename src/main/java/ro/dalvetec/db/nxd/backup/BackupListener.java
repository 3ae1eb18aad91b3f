package ro.dalvetec.db.nxd.backup;

import ro.dalvetec.db.nxd.NXDNode;

/**
 * Told of each backup copy made of a resource before it is saved.
 */
public interface BackupListener {

  /**
   * @param resource The resource that was copied.
   */
  void accept(NXDNode resource);
}
