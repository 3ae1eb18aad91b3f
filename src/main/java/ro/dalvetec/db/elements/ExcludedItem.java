package ro.dalvetec.db.elements;

/**
 * An item that no node accepts as a child.
 */
public interface ExcludedItem {
}
