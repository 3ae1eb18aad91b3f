package ro.dalvetec.db.f;

/**
 * Key of the unregister action of a schema node.
 */
public interface ActionSpec extends DatabaseAction {
}
