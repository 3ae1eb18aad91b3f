package ro.dalvetec.db.f;

/**
 * Key of the move action of a schema node.
 */
public interface MoveAction extends DatabaseAction {
}
