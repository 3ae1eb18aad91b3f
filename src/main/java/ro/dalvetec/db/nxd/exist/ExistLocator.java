package ro.dalvetec.db.nxd.exist;

import ro.dalvetec.db.nxd.NXDLocator;

/**
 * The path of an eXist resource, such as <code>db/a/x.xml</code>.
 */
public class ExistLocator extends NXDLocator {

  /**
   * The path is handed to NXDLocator unchanged; this subclass adds no behaviour of its own.
   */
  public ExistLocator(String path) {
    super(path);
  }
}
