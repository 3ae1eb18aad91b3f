package ro.dalvetec.db.c;

/**
 * The root node of a connection's tree, under the name the obfuscated sessions use.
 */
public interface o {
}
