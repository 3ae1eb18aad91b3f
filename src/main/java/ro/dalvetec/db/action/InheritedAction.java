package ro.dalvetec.db.action;

/**
 * Key of the actions a node inherits from the base node.
 */
public interface InheritedAction extends NodeAction {
}
