package ro.dalvetec.f.b;

import ro.dalvetec.transform.xquery.XQueryContext;

/**
 * {@link XQueryContext} under the name the obfuscated sessions use.
 */
public interface u extends XQueryContext {
}
