package ro.dalvetec.transform.xquery;

/**
 * What an XQuery runs in: the editor's settings for it.
 */
public interface XQueryContext {
}
