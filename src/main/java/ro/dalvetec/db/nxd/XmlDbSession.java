package ro.dalvetec.db.nxd;

import ro.dalvetec.db.session.DBSession;
import ro.dalvetec.db.tree.Session;

/**
 * A session on an XML-enabled JDBC database, whose grids show XML cells as text.
 */
public interface XmlDbSession extends DBSession, Session {
}
