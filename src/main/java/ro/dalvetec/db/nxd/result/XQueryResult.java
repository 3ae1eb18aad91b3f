package ro.dalvetec.db.nxd.result;

/**
 * A {@link ro.dalvetec.db.nxd.results.XQueryResult} under the name the XML database sessions use.
 */
public interface XQueryResult extends ro.dalvetec.db.nxd.results.XQueryResult {
}
