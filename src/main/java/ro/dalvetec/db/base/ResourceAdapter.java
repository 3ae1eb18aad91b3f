package ro.dalvetec.db.base;

import ro.dalvetec.db.elements.ExcludedItem;

/**
 * An {@link ExcludedItem} under the name the eXist resources (<code>ro.dalvetec.db.nxd.exist</code>) test.
 */
public interface ResourceAdapter extends ExcludedItem {
}
