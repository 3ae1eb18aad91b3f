package ro.dalvetec.db.nxd;

import ro.dalvetec.db.c.t;
import ro.dalvetec.db.c.w;
import ro.dalvetec.db.nodes.DbConnection;
import ro.dalvetec.db.session.DBSession;

/**
 * A session on an XML-enabled JDBC database, as its grids and trees see it (the obfuscated nodes too).
 */
public interface XmlDbSession extends DBSession, DbConnection, w, t {
}
