package ro.dalvetec.db.nxd;

import ro.dalvetec.db.model.DataSourceContext;
import ro.dalvetec.db.nodes.DbConnection;
import ro.dalvetec.db.session.DBSession;

/**
 * A session on an XML-enabled JDBC database, as its grids and trees see it.
 */
public interface XmlDbSession extends DBSession, DbConnection, DataSourceContext {
}
