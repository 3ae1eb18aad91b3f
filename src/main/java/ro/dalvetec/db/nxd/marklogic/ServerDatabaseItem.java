/*
 * The root node of an application server's content database, shown as the directory "/".
 * Construction runs a query on the connection's current port that finds the server by its HTTP,
 * XDBC or task server ID in groups.xml and returns the database ID and name as text, one a line.
 * That pair gives the database ID passed to the directory node and the name shown.
 */
package ro.dalvetec.db.nxd.marklogic;

import java.util.HashMap;
import java.util.Map;

import com.marklogic.xcc.exceptions.RequestException;

import ro.dalvetec.db.model.DatabaseController;
import ro.dalvetec.db.model.DatabaseException;
import ro.dalvetec.exml.editor.xmleditor.transform.ParamDescriptor;

/**
 * The content database of an application server, browsed from its root directory.
 */
public class ServerDatabaseItem extends DatabaseItem {

  /**
   * The server's database ID and name, nothing when it has none.
   */
  private static final String serverDatabaseQuery = "xquery version \"1.0-ml\";\n"
      + "declare variable $id as xs:string external;\n"
      + "let $database := xdmp:read-cluster-config-file(\"groups.xml\")"
      + "//*[*:http-server-id = $id or *:xdbc-server-id = $id or *:task-server-id = $id]/*:database/text()\n"
      + "return (xs:string($database), xdmp:database-name($database))";

  private final String databaseName;

  public ServerDatabaseItem(DatabaseController controller, MarkLogicConnection connection, String serverId)
      throws DatabaseException {
    this(controller, connection, serverDatabase(connection, serverId));
  }

  private ServerDatabaseItem(DatabaseController controller, MarkLogicConnection connection, String[] database) {
    // With fewer than two lines, as when the query returns nothing and the empty text splits into
    // one empty line, the node gets a null database ID, so it lists no children, and its name is
    // "none".
    super(controller, connection, "/", "/", database.length > 1 ? database[0] : null);
    databaseName = database.length > 1 ? database[1] : "none";
    iconId = "mlDatabase";
  }

  private static String[] serverDatabase(MarkLogicConnection connection, String serverId) throws DatabaseException {
    Map variables = new HashMap(1);
    variables.put(new ParamDescriptor("id"), serverId);
    try {
      String result = connection.createQueryEvaluator().evaluateToString(serverDatabaseQuery, variables);
      return result.split("\n");
    } catch (RequestException e) {
      throw new DatabaseException(e);
    }
  }

  @Override
  public String getName() {
    return "Database (" + databaseName + ")";
  }

  @Override
  public String getTooltip() {
    return messages.getString("Database") + ": " + databaseName;
  }
}
