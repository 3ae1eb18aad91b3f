package ro.dalvetec.db.nodes;

import ro.dalvetec.db.model.DatabaseSession;

/**
 * A session as the DB2 nodes (<code>ro.dalvetec.db.nxd.db2</code>) name it.
 */
public interface NodeSession extends DatabaseSession {
}
