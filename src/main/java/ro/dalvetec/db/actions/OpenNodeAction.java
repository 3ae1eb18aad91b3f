package ro.dalvetec.db.actions;

import ro.dalvetec.db.model.DbNode;

/**
 * The action that opens a node's document in the editor, through {@link #urlOpener}.
 */
public abstract class OpenNodeAction implements NodeAction {

  protected final DbNode node;

  /**
   * Whether the document is opened for editing.
   */
  protected final boolean editable;

  protected final UrlOpener urlOpener = new UrlOpener();

  public OpenNodeAction(DbNode node, boolean editable) {
    this.node = node;
    this.editable = editable;
  }

  @Override
  public String getDisplayName() {
    return "Open";
  }

  @Override
  public abstract Boolean perform();
}
