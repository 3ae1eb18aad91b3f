package ro.dalvetec.db.b;

import ro.dalvetec.db.model.Session;

/**
 * The session as the schema repository nodes see it.
 */
public interface DataSourceContext extends Session {
}
