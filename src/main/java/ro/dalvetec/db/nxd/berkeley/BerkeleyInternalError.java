package ro.dalvetec.db.nxd.berkeley;

/**
 * This class represents an error coming from Berkeley DB XML.
 */
public class BerkeleyInternalError extends Error {

  /**
   * Constructs the error with a message advising a restart.
   */
  public BerkeleyInternalError() {
    // Thrown after a RunRecoveryException; callers catch it and skip releasing handles that may no
    // longer be valid.
    super("Berkeley XML DB has encountered an internal error.\n" +
          "It is advised to restart Oxygen before continuing working with" +
          " Berkeley XML DB.");
  }
}
