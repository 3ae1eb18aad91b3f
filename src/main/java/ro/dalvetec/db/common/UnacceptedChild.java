package ro.dalvetec.db.common;

import ro.dalvetec.db.elements.ExcludedItem;

/**
 * An {@link ExcludedItem} under the name the collection nodes test.
 */
public interface UnacceptedChild extends ExcludedItem {
}
