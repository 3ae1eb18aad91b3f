package ro.dalvetec.db.c;

import ro.dalvetec.db.b.DataSourceContext;

/**
 * {@link DataSourceContext} under the name the obfuscated nodes use: the session as a node sees it.
 */
public interface w extends DataSourceContext {
}
