package ro.dalvetec.db.core;

/**
 * A {@link DBLocator} under the name the collection nodes use.
 */
public interface StorageInfo extends DBLocator {
}
