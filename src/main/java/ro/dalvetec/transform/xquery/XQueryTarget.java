package ro.dalvetec.transform.xquery;

/**
 * Where a query's result goes in the editor.
 */
public interface XQueryTarget {
}
