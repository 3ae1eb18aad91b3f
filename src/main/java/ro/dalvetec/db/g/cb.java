package ro.dalvetec.db.g;

/**
 * Key of the action that refreshes a node, under the name the obfuscated nodes use.
 */
public interface cb extends c {
}
