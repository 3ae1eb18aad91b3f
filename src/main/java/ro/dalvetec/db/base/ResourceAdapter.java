package ro.dalvetec.db.base;

import ro.dalvetec.db.elements.ExcludedItem;

/**
 * An {@link ExcludedItem} under the name the older resource nodes test.
 */
public interface ResourceAdapter extends ExcludedItem {
}
