package ro.dalvetec.db.nxd.marklogic;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

import com.marklogic.xcc.ContentSourceFactory;
import com.marklogic.xcc.exceptions.RequestException;

import javax.xml.transform.TransformerException;

import ro.dalvetec.db.DBConnectionInfo;
import ro.dalvetec.db.model.DatabaseController;
import ro.dalvetec.db.model.DatabaseException;

/**
 * The session's connection to a MarkLogic server over XCC, at the host, port, user and password of the
 * session's settings. Its tree starts at the application servers of the cluster.
 */
public class MarkLogicConnection {

  /**
   * The HTTP, XDBC and task servers of all groups.
   */
  private static final String serversQuery = "xquery version \"1.0-ml\";\n"
      + "xdmp:read-cluster-config-file(\"groups.xml\")//(*:http-server | *:xdbc-server | *:task-server)";

  private final DatabaseController controller;

  public MarkLogicConnection(DatabaseController controller) {
    this.controller = controller;
  }

  /**
   * @return An evaluator on the port the session is connected to now.
   */
  public QueryEvaluator createQueryEvaluator() {
    DBConnectionInfo info = controller.getSessionInfo();
    // A new content source is built on every call from the current session info, so a port set by
    // ConnectAction applies to the next evaluator. A port that is not numeric makes parseInt throw
    // NumberFormatException.
    return new QueryEvaluator(ContentSourceFactory.newContentSource(info.getHost(), Integer.parseInt(info.getPort()),
        info.getUsername(), info.getPassword()));
  }

  /**
   * @return The application server nodes.
   */
  public List getInternalList() throws DatabaseException {
    List servers = new ArrayList();
    try {
      XdmValueVariable result = (XdmValueVariable) createQueryEvaluator().evaluate(serversQuery, null);
      for (XdmValueVariable server : (XdmValueVariable[]) result.getValue()) {
        // Every item of this query is a server element, so each variable holds a W3C node.
        servers.add(new MarkLogicServerItem(controller, this, (Node) server.getValue()));
      }
    } catch (RequestException | TransformerException e) {
      throw new DatabaseException(e);
    }
    return servers;
  }
}
