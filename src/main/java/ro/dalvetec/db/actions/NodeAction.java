package ro.dalvetec.db.actions;

/**
 * An {@link Action} offered by a collection node.
 */
public interface NodeAction extends Action {
}
