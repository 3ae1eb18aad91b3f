package ro.dalvetec.db.c;

import ro.dalvetec.db.b.JdbcConnectionHolder;

/**
 * {@link JdbcConnectionHolder} under the name the obfuscated nodes use.
 */
public interface t extends JdbcConnectionHolder {
}
