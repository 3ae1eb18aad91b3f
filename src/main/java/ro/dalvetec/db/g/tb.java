package ro.dalvetec.db.g;

/**
 * Key of the action that moves a node, under the name the obfuscated nodes use.
 */
public interface tb extends c {
}
