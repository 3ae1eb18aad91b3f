package ro.dalvetec.db.nxd.berkeley;

import ro.dalvetec.db.actions.Action;
import ro.dalvetec.db.actions.ActionKind;
import ro.dalvetec.db.nxd.M;
import ro.dalvetec.db.nxd.NXDNode;
import ro.dalvetec.db.nxd.NXDOpenAction;

/**
 * A document of a Berkeley DB XML container.
 */
public class A extends NXDNode {

  private final String name;

  public A(String name, BerkeleySession session, M locator) {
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
    return ActionKind.class.equals(type) ? new NXDOpenAction(this) : null;
  }
}
