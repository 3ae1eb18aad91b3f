package ro.dalvetec.db.actions;

/**
 * Key of the action that renames a node by copying it under the new name.
 */
public interface RenameByCopyAction extends BerkeleyAction {
}
