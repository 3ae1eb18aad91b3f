/*
 * Attaches the MarkLogic debugger to one server by running dbg:connect with the server's ID on the
 * connection's current port. The port given at construction is only returned by getPort and plays
 * no part in connecting. A request failure is logged and reported as false.
 */
package ro.dalvetec.db.nxd.marklogic;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.marklogic.xcc.exceptions.RequestException;

import ro.dalvetec.db.action.basic.StartDebugAction;
import ro.dalvetec.exml.editor.xmleditor.transform.ParamDescriptor;

/**
 * Connects the debugger to an XDBC server, so that the requests it runs stop for debugging.
 */
public class DebugConnectionAction implements StartDebugAction {

  private static final Logger LOG = LogManager.getLogger(DebugConnectionAction.class.getName());

  /**
   * The ID arrives as a string external variable and is converted to xs:unsignedLong inside the
   * query.
   */
  private static final String connectQuery = "xquery version \"1.0-ml\";\n"
      + "declare variable $id as xs:string external;\n"
      + "dbg:connect(xs:unsignedLong($id))";

  private final MarkLogicConnection connection;

  private final String serverId;

  private final String port;

  public DebugConnectionAction(MarkLogicConnection connection, String serverId, String port) {
    this.connection = connection;
    this.serverId = serverId;
    this.port = port;
  }

  /**
   * @return The port of the server debugged.
   */
  public String getPort() {
    return port;
  }

  @Override
  public boolean perform() {
    Map variables = new HashMap(1);
    variables.put(new ParamDescriptor("id"), serverId);
    try {
      // The query's string result is discarded; only whether the request succeeded matters.
      connection.createQueryEvaluator().evaluateToString(connectQuery, variables);
      return true;
    } catch (RequestException e) {
      LOG.error("Cannot connect the debugger: " + e.getMessage(), e);
      return false;
    }
  }
}
