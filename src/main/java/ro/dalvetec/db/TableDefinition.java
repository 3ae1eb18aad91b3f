package ro.dalvetec.db;

/**
 * How a table is opened, as a session's table models are given it.
 */
public class TableDefinition {

  private final ResultSetMode mode;

  public TableDefinition(ResultSetMode mode) {
    // The mode is kept as given; null is not refused.
    this.mode = mode;
  }

  public ResultSetMode getMode() {
    return mode;
  }
}
