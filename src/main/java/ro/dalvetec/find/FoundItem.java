package ro.dalvetec.find;

/**
 * An item of the database tree that can be found and opened by its path.
 */
public interface FoundItem {
}
