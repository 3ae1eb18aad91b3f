package ro.dalvetec.db.action.basic;

import ro.dalvetec.db.action.NodeAction;

/**
 * Key of the action that connects the session to a node's server.
 */
public interface ToggleConnectionAction extends NodeAction {
}
