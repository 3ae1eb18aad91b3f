package ro.dalvetec.db.core;

/**
 * A {@link DBLocator} under the name the XML database nodes use.
 */
public interface Selection extends DBLocator {
}
