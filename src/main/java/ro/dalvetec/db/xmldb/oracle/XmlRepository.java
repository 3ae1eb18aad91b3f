/*
 * Presents the root collection "/" of an Oracle XML repository as a fixed node that cannot be
 * deleted, moved, renamed, refreshed or created in, passing other actions on to the collection.
 */
package ro.dalvetec.db.xmldb.oracle;

import ro.dalvetec.db.actions.CreateAction;
import ro.dalvetec.db.actions.DatabaseAction;
import ro.dalvetec.db.actions.DeleteAction;
import ro.dalvetec.db.actions.MoveAction;
import ro.dalvetec.db.actions.RefreshAction;
import ro.dalvetec.db.actions.RenameAction;
import ro.dalvetec.db.core.Selection;
import ro.dalvetec.db.model.DataSourceContext;
import ro.dalvetec.ui.UIContext;

public class XmlRepository extends XmlDbCollection {

  public XmlRepository(DataSourceContext sessionInfo) {
    super(sessionInfo, "/");
  }
  
  /**
   * Deleting the root collection does nothing.
   */
  @Override
  public void deleteCollection() {
  }

  @Override
  public String getDestination(Selection columnNode,
      UIContext uiContext) {
    return null;
  }

  @Override
  public boolean canMove() {
    return false;
  }

  @Override
  public String getName() {
    return "XML Repository";
  }
  
  @Override
  public DatabaseAction getAction(Class actionType) {
    // These five action types get no action here, so the tree offers none of them; any other type
    // falls to the inherited lookup.
    if (CreateAction.class.equals(actionType)
        || DeleteAction.class.equals(actionType)
        || MoveAction.class.equals(actionType)
        || RefreshAction.class.equals(actionType)
        || RenameAction.class.equals(actionType)) {
      return null;
    }
    
    return super.getAction(actionType);
  }
  
  public String getIconID() {
    return "xmlSchemasRepo";
  }

  protected int getPriority() {
    return -2;
  }
}
