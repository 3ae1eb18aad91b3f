/*
 * Switches the session to another application server of the cluster. A query run on the current
 * port reads the server's port from the cluster's groups.xml, and that port is written into the
 * session info, so every evaluator the connection creates afterwards targets the new server. Any
 * failure is shown as an error message and reported by returning false.
 */
package ro.dalvetec.db.nxd.marklogic;

import java.util.HashMap;
import java.util.Map;

import ro.dalvetec.db.action.basic.ToggleConnectionAction;
import ro.dalvetec.db.core.ErrorMessage;
import ro.dalvetec.db.model.DatabaseController;
import ro.dalvetec.exml.editor.xmleditor.transform.ParamDescriptor;

/**
 * Connects the session to another application server of the cluster: its port becomes the session's.
 */
public class ConnectAction implements ToggleConnectionAction {

  /**
   * The external $id is matched against HTTP and XDBC server IDs only, so a task server's ID
   * yields an empty port.
   */
  private static final String serverPortQuery = "xquery version \"1.0-ml\";\n"
      + "declare variable $id as xs:string external;\n"
      + "xdmp:read-cluster-config-file(\"groups.xml\")"
      + "//*[*:http-server-id = $id or *:xdbc-server-id = $id]/*:port/text()";

  private final DatabaseController controller;

  private final MarkLogicConnection connection;

  private final String serverId;

  private final boolean debugEnabled;

  /**
   * @param debugEnabled Whether the server is connected to the debugger, so that its requests stop there.
   */
  public ConnectAction(DatabaseController controller, MarkLogicConnection connection, String serverId,
      boolean debugEnabled) {
    this.controller = controller;
    this.connection = connection;
    this.serverId = serverId;
    this.debugEnabled = debugEnabled;
  }

  public boolean isDebugEnabled() {
    return debugEnabled;
  }

  @Override
  public boolean perform() {
    Map variables = new HashMap(1);
    variables.put(new ParamDescriptor("id"), serverId);
    try {
      String port = connection.createQueryEvaluator().evaluateToString(serverPortQuery, variables);
      // An empty result means no matching server has a port; throwing here reports it like any
      // other failure instead of storing an empty port.
      if (port.isEmpty()) {
        throw new IllegalStateException("The server " + serverId + " has no port.");
      }
      controller.getSessionInfo().setPort(port);
      return true;
    } catch (Exception e) {
      controller.presentMessage(new ErrorMessage(e, null));
      return false;
    }
  }
}
