package ro.dalvetec.db.actions;

/**
 * Key of the generic action of an XML database node: open a resource, list a folder.
 */
public interface ActionType extends Action {
}
