package ro.dalvetec.db.g;

/**
 * Key of the action that copies a node, under the name the obfuscated nodes use.
 */
public interface nb extends c {
}
