package ro.dalvetec.db.nxd.c;

import ro.dalvetec.db.nxd.query.XQueryResult;

/**
 * {@link XQueryResult} under the name the obfuscated sessions use.
 */
public interface d extends XQueryResult {
}
