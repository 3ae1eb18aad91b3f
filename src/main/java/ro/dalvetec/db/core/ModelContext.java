package ro.dalvetec.db.core;

/**
 * Shows the messages of a table model.
 */
public interface ModelContext extends DBMessagePresenter {
}
