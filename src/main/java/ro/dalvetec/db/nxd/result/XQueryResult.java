package ro.dalvetec.db.nxd.result;

import ro.dalvetec.db.nxd.query.AbstractResultReader;

/**
 * The items of a query's result, read one by one and serialized.
 */
public abstract class XQueryResult extends AbstractResultReader {
}
