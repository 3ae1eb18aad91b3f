package ro.dalvetec.db.nxd.berkeley;

import ro.dalvetec.db.actions.Action;
import ro.dalvetec.db.actions.ActionKind;
import ro.dalvetec.db.nxd.NXDNode;
import ro.dalvetec.db.nxd.NXDOpenAction;

/**
 * A document of a Berkeley DB XML container.
 */
public class BerkeleyDocument extends NXDNode {

  /**
   * The display name as given, kept apart from the locator path, which holds the corrected form.
   */
  private final String name;

  public BerkeleyDocument(String name, BerkeleySession session, BerkeleyLocator locator) {
    super(session, locator);
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * @return The action that opens the document.
   */
  @Override
  public Action getAction(Class type) {
    // Only ActionKind gets an action, and a new open action is built on every call.
    return ActionKind.class.equals(type) ? new NXDOpenAction(this) : null;
  }
}
