package ro.dalvetec.db.f;

/**
 * Key of the copy action of a schema node.
 */
public interface CopyAction extends DatabaseAction {
}
