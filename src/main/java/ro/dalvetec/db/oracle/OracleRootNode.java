/*
 * Lists an Oracle database root in the node tree: tables become Oracle table nodes that share this
 * root's connection and context, and, unless children are skipped, a views node and a sequences
 * node are placed ahead of the base class's entries.
 */
package ro.dalvetec.db.oracle;

import java.util.List;

import ro.dalvetec.db.core.DbConnectionException;
import ro.dalvetec.db.nodes.DatabaseRootNode;
import ro.dalvetec.db.nodes.DbConnection;
import ro.dalvetec.db.nodes.DbNode;
import ro.dalvetec.db.nodes.DbNodeException;
import ro.dalvetec.db.nodes.TableInfo;

public class OracleRootNode
  extends DatabaseRootNode
{
  public OracleRootNode(DbConnection connection, String name)
  {
    super(connection, name);
  }
  
  protected DbNode createChild(TableInfo table, String name) {
    // The table argument is not used; only the name identifies the table.
    OracleTableNode dataNode = new OracleTableNode(getConnection(), getContext(), name);
    dataNode.setParent(this);
    return dataNode;
  }
  
  @Override
  public List getInternalList(boolean ignoreChildren) throws DbNodeException, DbConnectionException {
    // The base result is edited in place, so it must be a mutable list.
    List result = super.getInternalList(ignoreChildren);
    if (!ignoreChildren) {
      // Both nodes are inserted at the front, so the views node ends up first.
      OracleSequenceNode sequencesNode = new OracleSequenceNode(getConnection());
      sequencesNode.setParent(this);
      result.add(0, sequencesNode);
      
      OracleViewNode viewsNode = new OracleViewNode(getConnection());
      viewsNode.setParent(this);
      result.add(0, viewsNode);
    }
    
    return result;
  }
}
