/*
 * Turns a source URL into a URI string for the debugger protocol, choosing a database or
 * classloader form by the URL's protocol, and registers as a listener for breakpoint events.
 */
package ro.dalvetec.db.nxd.exist;

import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.db.nxd.NXDURLConnection;
import ro.dalvetec.debugger.breakpoints.Breakpoint;
import ro.dalvetec.debugger.breakpoints.BreakpointListener;

public class BreakpointHandler implements BreakpointListener {

    private static final Logger LOG = LoggerFactory.getLogger(BreakpointHandler.class.getName());

    public BreakpointHandler(Object project, List<Breakpoint> breakpointsList) {
        }

    public void breakpointRegistered(Breakpoint breakpoint) {
        }

    public void breakpointDeleted(Breakpoint breakpoint) {
        }

    public void breakpointUpdated(Breakpoint breakpoint) {
        }

    public void breakpointsChanged(List<Breakpoint> breakpoints) { 
        }

    public static String toDbgpUri(URL sourceUrl) {
        try {
            if (sourceUrl != null) {
                if (NXDURLConnection.PROTOCOL.equals(sourceUrl.getProtocol())) {
                    // Database URLs keep only the path field from NXDURLConnection's parse, so the
                    // URL's protocol and host are not part of the result.
                    return "dbgp://database/" + NXDURLConnection.parseUrl(sourceUrl).path;
                } else if ("jar".equals(sourceUrl.getProtocol())) {
                    return "dbgp://classloader/" + sourceUrl.toExternalForm();
                }
            }
        } catch (Exception ex) {
            // A parse failure is logged and then falls through to the plain string form below.
            LOG.error(String.valueOf(ex), ex);
        }
        // A null URL gives "null"; any other protocol, or a failure above, gives the URL's own
        // string form.
        return String.valueOf(sourceUrl);
    }

}
