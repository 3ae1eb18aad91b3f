/*
 * Registers DB2's two XQuery functions for content completion: the DB2 namespace is added first,
 * then each row of the table is turned into a function definition under that namespace.
 */
package ro.dalvetec.db.nxd.db2;

import ro.dalvetec.contentcompletion.xml.FunctionDefinition;
import ro.dalvetec.db.nxd.BuiltinFunctionsProvider;

/**
 * DB2's own XQuery functions, which read relational data.
 */
public class DB2BuiltInFunctionProvider extends BuiltinFunctionsProvider {

  /**
   * The namespace of DB2's functions, bound to the prefix <code>db2-fn</code>.
   */
  public static final String DB2_FN = "http://www.ibm.com/xmlns/prod/db2/functions";

  /**
   * Each row holds a signature, whose text before the first '(' is the function's name, and then
   * its description.
   */
  private static final String[][] FUNCTIONS = {
    {"db2-fn:xmlcolumn($column as xs:string) as item()*",
        "The XML values of a column, named SCHEMA.TABLE.COLUMN or TABLE.COLUMN."},
    {"db2-fn:sqlquery($query as xs:string) as item()*",
        "The XML values of the first column of an SQL full select."},
  };

  @Override
  protected void loadFunctions() {
    namespaces.add(DB2_FN);
    for (String[] function : FUNCTIONS) {
      // For "db2-fn:xmlcolumn($column as xs:string) as item()*" the name is "db2-fn:xmlcolumn",
      // which is passed with the whole signature to be parsed.
      String name = function[0].substring(0, function[0].indexOf('('));
      addFunction(new FunctionDefinition(name, parseSignature(name, function[0]), function[1], 0, DB2_FN));
    }
  }
}
