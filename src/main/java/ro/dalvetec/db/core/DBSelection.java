package ro.dalvetec.db.core;

/**
 * A {@link DBLocator} under the name the older resource nodes use.
 */
public interface DBSelection extends DBLocator {
}
