package ro.dalvetec.db;

import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import ro.dalvetec.db.connection.ConnectionProperties;
import ro.dalvetec.db.core.DBMessagePresenter;
import ro.dalvetec.db.nxd.NxdSession;
import ro.dalvetec.db.postgres.PostgresSession;
import ro.dalvetec.db.postgres.PostgresTableModel;

/**
 * The start: reads a connection settings file, creates the session of the connector it names, and runs one
 * command against it.
 *
 * <pre>
 * DatabaseExplorer settings.properties command [arguments...]
 *   tree [schema]                    the tables of a schema
 *   show table                       the rows of a table
 *   load table row column [file]     load an XML file into a cell; no file cancels
 *   set table row column value       set a cell
 *   insert table value...            insert a row, one value a column
 * </pre>
 * Rows count from 0; the pending new row is the one after the last. A column is given by name or number.
 */
public class DatabaseExplorer {

  private final PrintStream out;

  public DatabaseExplorer(PrintStream out) {
    this.out = out;
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("Usage: DatabaseExplorer settings.properties command [arguments...]");
      System.exit(2);
    }
    try {
      new DatabaseExplorer(System.out).run(args);
    } catch (Exception e) {
      System.out.println("Error: " + e.getMessage());
      System.exit(1);
    }
  }

  /**
   * Runs one command.
   *
   * @param args The settings file, the command and its arguments.
   */
  public void run(String[] args) throws Exception {
    Properties settings = new Properties();
    try (Reader reader = new FileReader(args[0])) {
      settings.load(reader);
    }
    List<String> arguments = Arrays.asList(args).subList(2, args.length);
    DBConnectionInfo info = new DBConnectionInfo(settings);
    DBMessagePresenter presenter = message -> out.println("Error: " + message);
    switch (String.valueOf(info.getConnector())) {
      case "postgres":
        int answers = "load".equals(args[1]) ? 3 : arguments.size();
        NxdSession session = new PostgresSession(info, new ConnectionProperties(
            new CommandLineDialogs(arguments.subList(Math.min(answers, arguments.size()), arguments.size())),
            presenter));
        try {
          runTableCommand(session, args[1], arguments);
        } finally {
          session.close();
        }
        break;
      default:
        throw new IllegalArgumentException("Unknown connector: " + info.getConnector());
    }
  }

  private void runTableCommand(NxdSession session, String command, List<String> arguments) throws Exception {
    if ("tree".equals(command)) {
      session.getTableNames(arguments.isEmpty() ? null : arguments.get(0)).forEach(out::println);
      return;
    }
    String table = arguments.get(0);
    int dot = table.lastIndexOf('.');
    DBTableModel model = session.openTable(dot < 0 ? null : table.substring(0, dot), table.substring(dot + 1));
    switch (command) {
      case "show":
        printRows(model);
        break;
      case "load":
        int row = Integer.parseInt(arguments.get(1));
        int column = column(model, arguments.get(2));
        boolean loaded = ((PostgresTableModel) model).setValueFromXmlFile(row, column);
        out.println(loaded ? "Loaded: " + model.getValueAt(row, column) : "Cancelled.");
        break;
      case "set":
        model.setValueAt(arguments.get(3), Integer.parseInt(arguments.get(1)), column(model, arguments.get(2)));
        break;
      case "insert":
        for (int c = 1; c < arguments.size(); c++) {
          model.setValueAt(arguments.get(c), model.getRowCount() - 1, c);
        }
        model.insertRow();
        out.println("Inserted.");
        break;
      default:
        throw new IllegalArgumentException("Unknown command: " + command);
    }
  }

  private static int column(DBTableModel model, String column) {
    for (int c = 1; c < model.getColumnCount(); c++) {
      if (model.getColumnName(c).equalsIgnoreCase(column)) {
        return c;
      }
    }
    return Integer.parseInt(column);
  }

  private void printRows(DBTableModel model) {
    for (int row = -1; row < model.getRowCount() - 1; row++) {
      StringBuilder line = new StringBuilder();
      for (int c = 0; c < model.getColumnCount(); c++) {
        line.append(c > 0 ? "\t" : "").append(row < 0 ? model.getColumnName(c) : model.getValueAt(row, c));
      }
      out.println(line);
    }
  }
}
