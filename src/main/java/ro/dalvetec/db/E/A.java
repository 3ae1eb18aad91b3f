package ro.dalvetec.db.E;

/**
 * Key of the action that adds a child node, such as a container, to a node.
 */
public interface A extends D {
}
