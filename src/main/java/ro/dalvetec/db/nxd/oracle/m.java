package ro.dalvetec.db.nxd.oracle;

import ro.dalvetec.db.xmldb.oracle.OracleXQueryFunctions;

/**
 * {@link OracleXQueryFunctions} under the name the obfuscated session uses.
 */
public class m extends OracleXQueryFunctions {
}
