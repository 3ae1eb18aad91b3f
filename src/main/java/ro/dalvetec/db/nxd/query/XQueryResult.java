package ro.dalvetec.db.nxd.query;

/**
 * The result of an XQuery run by a database session.
 */
public interface XQueryResult extends QueryResultSet {
}
