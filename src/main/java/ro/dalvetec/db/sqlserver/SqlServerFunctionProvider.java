/*
 * Gives content completion the two SQL Server XQuery extension functions, sql:column and
 * sql:variable, and binds the prefix sql to their namespace. Each entry in the static table holds
 * the function name, a signature with one quoted name argument, help text with a sample query, and
 * the namespace URI. Only sql:variable declares a return type, xdt:anyAtomicType?; sql:column
 * passes null. The constructor adds the sql prefix mapping to the inherited namespaces list, and
 * loadFunctions copies the shared table into the inherited functions list. SQLServerSession
 * creates one provider on first request and reuses it after that.
 */
package ro.dalvetec.db.sqlserver;

import java.util.ArrayList;
import java.util.Arrays;

import ro.dalvetec.contentcompletion.editor.functions.FunctionSignature;
import ro.dalvetec.contentcompletion.namespaces.NamespaceMapping;
import ro.dalvetec.contentcompletion.xml.FunctionInfo;
import ro.dalvetec.db.nxd.BuiltInFunctionProvider;

/**
 * SQL Server function provider.
 *
 */
public class SqlServerFunctionProvider extends BuiltInFunctionProvider {

  /**
   * Default functions provided by SqlServer.
   */
  private static FunctionInfo [] DEFAULT_FUNCTIONS = new FunctionInfo[] {
      new FunctionInfo(
          "sql:column", 
          new FunctionSignature(new String[]{"\"columnName\""}, null, "sql:column"),
          "Note that reference to a column specified in the sql:column() function inside an XQuery refers to a column in the row that is being processed.\n" +
          "In SQL Server, you can only refer to an xml instance in the context of the source expression of an XML-DML insert statement; otherwise, you cannot refer to columns that are of type xml or a CLR user-defined type.\n" +
          "The sql:column() function is not supported in JOIN operations. The APPLY operation can be used instead.\n" +
          "\nExamples:\n" +
          "SELECT P.ProductID, CatalogDescription.query('\n" +
          "declare namespace pd=\"http://schemas.microsoft.com/sqlserver/2004/07/adventure-works/ProductModelDescription\";\n" +
          "       <Product \n" +
          "           ProductID=       \"{ sql:column(\"P.ProductID\") }\"\n" +
          "           ProductName=     \"{ sql:column(\"P.Name\") }\"\n" +
          "           ProductPrice=    \"{ sql:column(\"P.ListPrice\") }\"\n" +
          "           ProductModelID= \"{ sql:column(\"PM.ProductModelID\") }\" >\n" +
          "           { if (not(empty(/pd:ProductDescription))) then\n" +
          "             attribute ProductModelName { /pd:ProductDescription[1]/@ProductModelName }\n" +
          "            else \n" +
          "               ()\n" +
          "}\n" +
          "        </Product>\n" +
          "') as Result\n" +
          "FROM Production.ProductModel PM, Production.Product P\n" +
          "WHERE PM.ProductModelID = P.ProductModelID\n" +
          "AND   CatalogDescription is not NULL\n" +
          "ORDER By PM.ProductModelID\n", 2, "urn:schemas-microsoft-com:xml-sql"),
      new FunctionInfo(
          "sql:variable", 
          new FunctionSignature(new String[]{"\"variableName\""}, "xdt:anyAtomicType?", "sql:variable"),
          "You can use this function when you use XML data type methods to expose a relational value inside XQuery.\n" +
          "For example, the query() method is used to specify a query against an XML instance that is stored in an xml data type variable or column. Sometimes, you might also want your query to use values from a Transact-SQL variable, or parameter, to bring relational and XML data together. To do this, you use the sql:variable function.\n" +
          "The SQL value will be mapped to a corresponding XQuery value and its type will be an XQuery base type that is equivalent to the corresponding SQL type.\n" +
          "You can only refer to an xml instance in the context of the source expression of an XML-DML insert statement; otherwise you cannot refer to values that are of type xml or a common language runtime (CLR) user-defined type.\n" +
          "\nExamples:\n" +
          "DECLARE @price money\n" +
          "\n" +
          "SET @price=2500.00\n" +
          "SELECT ProductID, Production.ProductModel.ProductModelID,CatalogDescription.query('\n" +
          "declare namespace pd=\"http://schemas.microsoft.com/sqlserver/2004/07/adventure-works/ProductModelDescription\";\n" +
          "\n" +
          "       <Product \n" +
          "           ProductID=\"{ sql:column(\"Production.Product.ProductID\") }\"\n" +
          "           ProductModelID= \"{ sql:column(\"Production.Product.ProductModelID\") }\"\n" +
          "           ProductModelName=\"{/pd:ProductDescription[1]/@ProductModelName }\"\n" +
          "           ListPrice=\"{ sql:column(\"Production.Product.ListPrice\") }\"\n" +
          "           DiscountPrice=\"{ sql:variable(\"@price\") }\"\n" +
          "        />') \n" +
          "FROM Production.Product \n" +
          "JOIN Production.ProductModel\n" +
          "ON Production.Product.ProductModelID = Production.ProductModel.ProductModelID\n" +
          "WHERE ProductID=771\n", 2, "urn:schemas-microsoft-com:xml-sql")
  };  

  /**
   * Default constructor.
   */
  public SqlServerFunctionProvider() {
    /**
     * Predefined namespace.
     */
    namespaces.add(
        new NamespaceMapping(
            "sql", "urn:schemas-microsoft-com:xml-sql")
    );
  }

  
  /**
   * Builds the inherited functions list again from the start. A second call therefore still leaves
   * exactly the two default entries and does not append duplicates. Anything the list held before,
   * including entries added by other code, is dropped.
   */
  @Override
  protected void loadFunctions() {
    functions = new ArrayList();
    // Arrays.asList only wraps the static array, and addAll copies its element references into the
    // new ArrayList. Later additions to or removals from functions leave the static table as it
    // is, but the FunctionInfo objects are still shared by every provider.
    functions.addAll(Arrays.asList(DEFAULT_FUNCTIONS));
  }

}
