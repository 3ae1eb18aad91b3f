/*
 * Lists the sequences owned by the schema of the parent root as leaf nodes, each named after one
 * sequence, using the same name query helper as the views folder.
 */
package ro.dalvetec.db.oracle;

import java.util.ArrayList;
import java.util.List;

import ro.dalvetec.db.nodes.DbConnection;
import ro.dalvetec.db.nodes.DbNode;
import ro.dalvetec.db.nodes.DbNodeException;

/**
 * The "Sequences" folder of an Oracle connection's root: the sequences of the root's schema.
 */
public class OracleSequenceNode extends DbNode {

  public OracleSequenceNode(DbConnection connection) {
    super(connection);
  }

  public String getName() {
    return "Sequences";
  }

  public List getInternalList(boolean tablesOnly) throws DbNodeException {
    List sequences = new ArrayList();
    // The schema is bound from the parent root, so this folder must already sit under a
    // DatabaseRootNode; names come sorted, and a SQL error arrives as DbNodeException.
    for (String name : OracleViewNode.listNames(this,
        "SELECT SEQUENCE_NAME FROM ALL_SEQUENCES WHERE SEQUENCE_OWNER = ? ORDER BY SEQUENCE_NAME")) {
      DbNode sequence = new DbNode(getSession()) {
        public String getName() {
          return name;
        }

        public List getInternalList(boolean tablesOnly) {
          return new ArrayList();
        }

        public boolean allowsChildren() {
          return false;
        }
      };
      sequence.setParent(this);
      sequences.add(sequence);
    }
    return sequences;
  }
}
