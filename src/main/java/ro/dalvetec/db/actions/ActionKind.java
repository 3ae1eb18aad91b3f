package ro.dalvetec.db.actions;

/**
 * Key of the action that opens a resource.
 */
public interface ActionKind extends Action {
}
