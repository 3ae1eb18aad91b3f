package ro.dalvetec.db.model;

import ro.dalvetec.db.b.JdbcConnectionHolder;

/**
 * A session on a JDBC connection, under every name its nodes know it by.
 */
public interface JdbcDatabaseConnection extends DataSourceContext, ro.dalvetec.db.b.DataSourceContext,
    JdbcConnectionHolder {
}
