package ro.dalvetec.db.g;

/**
 * Key of the action that registers an XML schema, under the name the obfuscated nodes use.
 */
public interface zb extends c {
}
