package ro.dalvetec.db.nxd;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import ro.dalvetec.db.actions.Action;

/**
 * Opens a resource for editing: checks its lock, then reads its content.
 */
public class NXDOpenAction implements Action {

  private final NXDNode node;

  public NXDOpenAction(NXDNode node) {
    this.node = node;
  }

  /**
   * @return The content, as UTF-8 text.
   */
  public Object perform() throws Exception {
    // The node's session must be an NXDConnector.
    NXDConnector session = (NXDConnector) node.getSession();
    // The lock is checked first, so a locked resource is never read.
    node.lock(session.createResourceURL(node.getLocator()));
    try (InputStream in = session.getInputStream(node.getLocator())) {
      // The whole content is read into memory. Bytes that are not valid UTF-8 are replaced, not
      // rejected.
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
