package ro.dalvetec.db.core;

/**
 * A {@link DBLocator} under the name the eXist resources (<code>ro.dalvetec.db.nxd.exist</code>) use.
 */
public interface DBSelection extends DBLocator {
}
