package ro.dalvetec.db.nxd;

/**
 * The user chose not to take over the lock another user holds on a resource.
 */
public class ResourceLockedException extends Exception {

  /**
   * Always built without a cause and with the same fixed message.
   */
  public ResourceLockedException() {
    super("The resource is locked by another user");
  }
}
