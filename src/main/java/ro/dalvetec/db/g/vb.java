package ro.dalvetec.db.g;

/**
 * Key of the action that shows a node in the editor, under the name the obfuscated nodes use.
 */
public interface vb extends c {
}
