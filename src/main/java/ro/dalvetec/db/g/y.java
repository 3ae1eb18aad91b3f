package ro.dalvetec.db.g;

/**
 * Key of the action that unregisters an XML schema, under the name the obfuscated nodes use.
 */
public interface y extends c {
}
