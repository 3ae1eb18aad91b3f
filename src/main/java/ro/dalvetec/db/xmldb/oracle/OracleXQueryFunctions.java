/*
 * Supplies code completion for Oracle XML DB XQuery functions by holding a static table of
 * entries, each pairing an "ora:" name with a signature (parameter labels, return type, display
 * name), a help text, the number 2 and the namespace URI. The constructor registers the "ora"
 * prefix against that same URI, and loadFunctions copies the whole table into the inherited
 * completion list. The table is shared by every instance and is never changed after class loading.
 * A name may appear more than once: ora:sqrt has three entries, for xs:decimal, xs:float and
 * xs:double arguments, so each overload is offered with its own signature and return type.
 */
package ro.dalvetec.db.xmldb.oracle;

import java.util.ArrayList;
import java.util.Arrays;

import ro.dalvetec.contentcompletion.editor.signatures.FunctionSignature;
import ro.dalvetec.contentcompletion.namespaces.NamespaceInfo;
import ro.dalvetec.contentcompletion.xml.FunctionInfo;
import ro.dalvetec.db.nxd.XQueryFunctions;

/**
 * Implementation of the XML completor for Oracle XQuery functions.
 */
public class OracleXQueryFunctions extends XQueryFunctions {

  /**
   * The list of Oracle XQuery functions
   */
  private static FunctionInfo[] functions = {
    new FunctionInfo("ora:contains", new FunctionSignature(
        new String[] {"input_text", "text_query", "policy_name", "policy_owner"}, "xs:integer()", "ora:contains"),
        "It can be used in an XPath expression inside an XQuery expression or in a call to SQL function existsNode, extract, " +
        "or extractValue. It is used to restrict a structural search with a full-text predicate. Function ora:contains returns a positive integer when " + 
        "the input_text matches text_query (the higher the number, the more relevant the match), " + 
        "and zero otherwise. When used in an XQuery expression, the XQuery return type is xs:integer(); " + 
        "when used in an XPath expression outside of an XQuery expression, the XPath return type is number.\n" +
        "\n" + 
        "Argument input_text must evaluate to a single text node or an attribute. The syntax and semantics of text_query in " + 
        "ora:contains are the same as text_query in contains, with a few restrictions.\n",
        2, "http://xmlns.oracle.com/xdb"),
    new FunctionInfo("ora:matches", new FunctionSignature(
        new String[] {"target_string as xs:string?", "match_pattern as xs:string", "match_parameter as xs:string"}, "xs:boolean", "ora:matches"),
         "XQuery function ora:match lets you use a regular expression to match text in a string. It returns true() if its " + 
         "target_string argument matches its regular-expression match_pattern argument and false() otherwise. " + 
         "If target_string is the empty sequence, false() is returned. Optional argument match_parameter is a code that "+ 
         "qualifies matching: case-sensitivity and so on.\n" +
         "The behavior of XQuery function ora:matches is the same as that of SQL condition REGEXP_LIKE, but the types of its arguments " + 
         "are XQuery types instead of SQL datatypes.\n", 
         2, "http://xmlns.oracle.com/xdb"),
    new FunctionInfo("ora:replace", new FunctionSignature(
        new String[] {"target_string as xs:string?", "match_pattern as xs:string", "replace_string as xs:string", "match_parameter as xs:string"}, "xs:string", "ora:replace"),
        "XQuery function ora:replace lets you use a regular expression to replace matching text in a " + 
        "string. Each occurrence in target_string that matches regular-expression match_pattern is replaced by " +
        "replace_string. It returns the new string that results from the replacement. " + 
        "If target_string is the empty sequence, then the empty string (\"\") is returned. " +
        "Optional argument match_parameter is a code that qualifies matching: case-sensitivity and so on.\n"+
        "\n" + 
        "The behavior of XQuery function ora:matches is the same as that of SQL function regexp_replace, but the types " + 
        "of its arguments are XQuery types instead of SQL datatypes.\n" + 
        "In addition, ora:replace requires argument replace_string (it is optional in regexp_replace) " + 
        "and it does not use arguments for position and number of occurences \u0096 search starts with the first " +
        "character and all occurrences are replaced.\n", 
        2, "http://xmlns.oracle.com/xdb"),
    new FunctionInfo("ora:sqrt", new FunctionSignature(
        new String[] {"number as xs:decimal"}, "xs:decimal", "ora:sqrt"),
        "XQuery function ora:sqrt returns the square root of its numerical argument, which is of XQuery type xs:decimal. " + 
        "The returned value is of the same XQuery type as the argument.\n",
        2, "http://xmlns.oracle.com/xdb"),
    new FunctionInfo("ora:sqrt", new FunctionSignature(
        new String[] {"number as xs:float"}, "xs:float", "ora:sqrt"),
        "XQuery function ora:sqrt returns the square root of its numerical argument, which is of XQuery type xs:float. "+  
        "The returned value is of the same XQuery type as the argument. \n", 
        2, "http://xmlns.oracle.com/xdb"),
    new FunctionInfo("ora:sqrt", new FunctionSignature(
        new String[] {"number as xs:double"}, "xs:double", "ora:sqrt"),
        "XQuery function ora:sqrt returns the square root of its numerical argument, which is of XQuery type xs:double. "+  
        "The returned value is of the same XQuery type as the argument.\n", 
        2, "http://xmlns.oracle.com/xdb"),
    new FunctionInfo("ora:view", new FunctionSignature(
        new String[] {"db-schema STRING", "db-table STRING"}, "document-node(element())*", "ora:view"),
        "XQuery function ora:view lets you query existing database tables or views inside an XQuery expression," +
        " as if they were XML documents. In effect, ora:view creates XML views over the relational data, on the fly. " +
        "You can thus use ora:view to avoid explicitly creating XML views on top of relational data.\n"+
        "Function ora:view returns an unordered sequence of document nodes, one for each row of db-table. " + 
        "The SQL/XML standard is used to map each input row to the output XML document: relational column names become XML element names. " + 
        "Unless db-table is of type XMLType, the column elements derived from a given table row are wrapped together in a ROW element. " + 
        "In that case, the return type is, more precisely, document-node(element(ROW))*\n"+
        "\n"+
        "Parameters:\n" + 
        "   db-schema \u0096 An optional string literal that names a database schema.\n" + 
        "   db-table \u0096 A string literal naming a database table or view. If db-schema is present, then db-table is in database schema db-schema.\n", 
        2, "http://xmlns.oracle.com/xdb")
  };

  /**
   * Each new instance adds the single prefix mapping below and nothing else. Nothing here touches
   * completionFunctions, which only loadFunctions fills from the shared static table.
   */
  public OracleXQueryFunctions() {
    // The URI matches the one passed to every FunctionInfo in the table. The "ora" prefix used in
    // each entry name and in each signature's display name therefore resolves to the namespace
    // those entries declare.
    namespaceMappings.add(new NamespaceInfo("ora", "http://xmlns.oracle.com/xdb"));
  }

  /**
   * Load all Oracle functions into the completion function list
   */
  protected void loadFunctions() {
    // A fresh list is assigned on every call rather than added to. Calling loadFunctions twice
    // therefore still yields exactly seven entries, the three ora:sqrt overloads included, instead
    // of fourteen.
    completionFunctions = new ArrayList<>();
    // Arrays.asList only wraps the static array, and addAll copies its element references into the
    // new ArrayList. Adding or removing items in completionFunctions later leaves the shared table
    // untouched, though the FunctionInfo objects themselves are the same instances.
    completionFunctions.addAll(Arrays.asList(functions));
  }
}
