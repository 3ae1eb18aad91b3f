package ro.dalvetec.db.f;

/**
 * Key of the register action of a schema repository.
 */
public interface RegisterActionSpec extends DatabaseAction {
}
