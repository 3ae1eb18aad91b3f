package ro.dalvetec.db.E;

/**
 * Key of the action that renames a node by copying it under the new name.
 */
public interface F extends D {
}
