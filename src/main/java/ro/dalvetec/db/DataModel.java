package ro.dalvetec.db;

/**
 * The rows of a grid read through a query. Unlike a plain {@link RecordSet}, {@link #setValueAt} writes the
 * database, as {@link #updateValueAt} does.
 */
public interface DataModel extends RecordSet {
}
