package ro.dalvetec.db.nodes;

import ro.dalvetec.db.model.DatabaseSession;

/**
 * A session as the older nodes name it.
 */
public interface NodeSession extends DatabaseSession {
}
