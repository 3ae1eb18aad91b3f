package ro.dalvetec.db.core;

/**
 * Shows the messages of a database session.
 */
public interface DBMessagePresenter extends MessagePresenter {
}
