package ro.dalvetec.db.actions;

/**
 * Key of the action that creates a container.
 */
public interface CreateContainerAction extends BerkeleyAction {
}
