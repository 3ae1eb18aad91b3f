package ro.dalvetec.db;

/**
 * A table's model ({@link DatabaseTableModel}), under the name the obfuscated sessions use.
 */
public interface gb {
}
