package ro.dalvetec.db.action.basic;

import ro.dalvetec.db.action.NodeAction;

/**
 * Key of the action that starts debugging on a node's server.
 */
public interface StartDebugAction extends NodeAction {
}
