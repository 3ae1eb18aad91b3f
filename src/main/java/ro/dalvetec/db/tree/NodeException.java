package ro.dalvetec.db.tree;

/**
 * A node could not list its children.
 */
public class NodeException extends Exception {

  public NodeException(Throwable cause) {
    super(cause.getMessage(), cause);
  }

  public NodeException(Throwable cause, Object node) {
    this(cause);
  }
}
