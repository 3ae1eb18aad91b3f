/*
 * Runs text commands against MarkLogic and prints their results to the given stream. The run
 * method dispatches on the command name. Tree, info, requests and do walk the node tree that the
 * connection lists, following a '/'-separated path. Query evaluates an XQuery file with name=value
 * external variables. The connection is built once from the controller, and every command that
 * reads the tree or runs a query goes through it.
 */
package ro.dalvetec.db;

import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

import ro.dalvetec.db.action.NodeAction;
import ro.dalvetec.db.action.basic.StartDebugAction;
import ro.dalvetec.db.action.basic.ToggleConnectionAction;
import ro.dalvetec.db.model.DatabaseController;
import ro.dalvetec.db.nxd.AbstractNode;
import ro.dalvetec.db.nxd.marklogic.CancelRequestAction;
import ro.dalvetec.db.nxd.marklogic.ConnectAction;
import ro.dalvetec.db.nxd.marklogic.DebugConnectionAction;
import ro.dalvetec.db.nxd.marklogic.MarkLogicConnection;
import ro.dalvetec.db.nxd.marklogic.MarkLogicServerItem;
import ro.dalvetec.db.nxd.marklogic.RefreshRequestsScheduler;
import ro.dalvetec.db.nxd.marklogic.XdmValueVariable;
import ro.dalvetec.eval.variable.Variable;
import ro.dalvetec.exml.editor.xmleditor.transform.ParamDescriptor;

/**
 * The start's MarkLogic commands. Paths are '/'-separated node names from the application servers; a name may
 * stop before its " (" part, e.g. <code>XCC-Documents/Modules/lib</code>.
 *
 * <pre>
 *   tree [path]                      the children of a node, each with its icon
 *   info path                        a node's tooltip
 *   requests server                  the requests the server runs, other than the one asking
 *   do server connect|debug          connect the session, or the debugger, to the server
 *   do server cancel request [yes]   cancel a request of the server, then show its requests again
 *   do server cancel-all [yes]       cancel all the server's requests, then show its requests again
 *   query file [name=value...]       run an XQuery and print its result's items as variables
 * </pre>
 */
public class MarkLogicCommands {

  /**
   * The print method uses a variable type's id as the index into this array, so each name's
   * position is the id it stands for.
   */
  private static final String[] TYPES = {"boolean", "number", "string", "sequence", "node", "date-time", "object",
      "qname", "duration"};

  /**
   * Lists each request that the current host's status reports for the server whose id is bound to
   * $serverId (a string cast to xs:unsignedLong) as its id and text. It skips the request that
   * runs this query.
   */
  private static final String requestsQuery = "xquery version \"1.0-ml\";\n"
      + "declare variable $serverId as xs:string external;\n"
      + "for $request in xdmp:server-status(xdmp:host(), xs:unsignedLong($serverId))//*:request-status\n"
      + "where $request/*:request-id != xdmp:request()\n"
      + "return concat($request/*:request-id, ' ', $request/*:request-text)";

  private final PrintStream out;

  private final DatabaseController controller;

  private final MarkLogicConnection connection;

  public MarkLogicCommands(PrintStream out, DatabaseController controller) {
    this.out = out;
    this.controller = controller;
    this.connection = new MarkLogicConnection(controller);
  }

  public void run(String command, List<String> arguments) throws Exception {
    // The first argument is the node path, or the file for query. With no arguments the path is
    // empty, so tree lists the top-level nodes.
    String path = arguments.isEmpty() ? "" : arguments.get(0);
    switch (command) {
      case "tree":
        for (Object child : children(path)) {
          AbstractNode node = (AbstractNode) child;
          out.println(node.getName() + "\t[" + node.getIconID(true) + "]");
        }
        break;
      case "info":
        out.println(node(path).getTooltip());
        break;
      case "requests":
        printRequests(server(path).getServerId());
        break;
      case "do":
        // A do without an action argument fails with IndexOutOfBoundsException. The third
        // argument, when present, is the request id that cancel uses; connect and debug ignore it.
        perform(server(path), arguments.get(1), arguments.size() > 2 ? arguments.get(2) : null);
        break;
      case "query":
        Map<ParamDescriptor, String> variables = new HashMap<>();
        // Each argument is split at its first '=', so "a=b=c" binds a to "b=c". An argument
        // without '=' makes substring(0, -1) throw StringIndexOutOfBoundsException.
        for (String variable : arguments.subList(1, arguments.size())) {
          int eq = variable.indexOf('=');
          variables.put(new ParamDescriptor(variable.substring(0, eq)), variable.substring(eq + 1));
        }
        print((Variable) connection.createQueryEvaluator().evaluate(Files.readString(new File(path).toPath()),
            variables));
        break;
      default:
        throw new IllegalArgumentException("Unknown command: " + command);
    }
  }

  private void perform(MarkLogicServerItem server, String action, String request) throws Exception {
    if ("connect".equals(action) || "debug".equals(action)) {
      // The server returns null when the chosen action is not available for it, which leads to
      // "Not available.".
      NodeAction nodeAction = server.getAction("connect".equals(action) ? ToggleConnectionAction.class
          : StartDebugAction.class);
      if (nodeAction == null) {
        out.println("Not available.");
      } else if (nodeAction.perform()) {
        // Which message is printed depends on the action's class: a ConnectAction reports the
        // controller's session port, and any other action is cast to DebugConnectionAction.
        if (nodeAction instanceof ConnectAction) {
          out.println("Connected to port " + controller.getSessionInfo().getPort()
              + (((ConnectAction) nodeAction).isDebugEnabled() ? ", where the debugger is connected" : ""));
          out.println(server.getName() + "\t[" + server.getIconID(true) + "]");
        } else {
          out.println("Debugger connected to port " + ((DebugConnectionAction) nodeAction).getPort());
        }
      }
    } else if ("cancel".equals(action) || "cancel-all".equals(action)) {
      // Cancel passes the given request id. Cancel-all passes null, so all the server's requests
      // are cancelled.
      new CancelRequestAction(controller, "cancel".equals(action) ? request : null, server.getServerId(),
          connection).perform();
      // The latch makes the command wait until the scheduled refresh has printed. It is counted
      // down after the catch, so an error in printRequests still releases the wait.
      CountDownLatch refreshed = new CountDownLatch(1);
      RefreshRequestsScheduler.scheduleRefresh(() -> {
        try {
          printRequests(server.getServerId());
        } catch (Exception e) {
          out.println("Error: " + e.getMessage());
        }
        refreshed.countDown();
      });
      refreshed.await();
    } else {
      throw new IllegalArgumentException("Unknown action: " + action);
    }
  }

  private void printRequests(String serverId) throws Exception {
    Map<ParamDescriptor, String> variables = new HashMap<>();
    variables.put(new ParamDescriptor("serverId"), serverId);
    String requests = connection.createQueryEvaluator().evaluateToString(requestsQuery, variables);
    // An empty result string means the server runs no other request.
    out.println(requests.isEmpty() ? "No requests." : requests);
  }

  /**
   * Prints a variable: a sequence item by item, a node as XML, another value as its type and text.
   */
  private void print(Variable variable) throws Exception {
    Object value = variable.getValue();
    // A sequence is printed one item per call, recursively, so nested sequences are flattened.
    if (value instanceof Variable[]) {
      for (Variable item : (Variable[]) value) {
        print(item);
      }
    } else if (value instanceof Node) {
      Transformer serializer = TransformerFactory.newInstance().newTransformer();
      // The identity transform serializes the node as XML without an XML declaration.
      serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter xml = new StringWriter();
      serializer.transform(new DOMSource((Node) value), new StreamResult(xml));
      out.println("node: " + xml);
    } else {
      out.println(TYPES[variable.getType().getTypeId()] + ": " + value);
    }
  }

  private List children(String path) throws Exception {
    List nodes = connection.getInternalList();
    // Empty segments from leading, trailing or doubled slashes are skipped. For
    // "XCC-Documents/Modules", the walk finds XCC-Documents among the top-level nodes, then
    // Modules among its children, and returns Modules' children.
    for (String name : path.split("/")) {
      nodes = name.isEmpty() ? nodes : find(nodes, name).getInternalList(false);
    }
    return nodes;
  }

  private AbstractNode node(String path) throws Exception {
    // The name after the last slash is looked up among the children of the path before it. With no
    // slash, slash is -1, so the parent path is "" and the whole path is the name.
    int slash = path.lastIndexOf('/');
    return find(children(path.substring(0, Math.max(slash, 0))), path.substring(slash + 1));
  }

  private MarkLogicServerItem server(String path) throws Exception {
    // A node that is not a MarkLogicServerItem makes this cast throw ClassCastException.
    return (MarkLogicServerItem) node(path);
  }

  private static AbstractNode find(List nodes, String name) {
    for (Object node : nodes) {
      String nodeName = ((AbstractNode) node).getName();
      // The first node in list order whose name equals the given name, or begins with it followed
      // by " (", is returned; "lib" matches "lib (3)".
      if (nodeName.equals(name) || nodeName.startsWith(name + " (")) {
        return (AbstractNode) node;
      }
    }
    throw new IllegalArgumentException("No such node: " + name);
  }
}
