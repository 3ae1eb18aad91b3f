package ro.dalvetec.ui;

/**
 * A {@link UIContext} under the name the eXist resources (<code>ro.dalvetec.db.nxd.exist</code>) use.
 */
public interface View extends UIContext {
}
