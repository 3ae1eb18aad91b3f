package ro.dalvetec.stubs;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.exist.xmldb.DatabaseImpl;
import org.exist.xmlrpc.RpcServlet;

/**
 * Launcher, not part of the program: starts an eXist database from exist-core with the configuration
 * <code>stubs/exist-conf.xml</code> and serves it over XML-RPC on 127.0.0.1, at
 * <code>xmldb:exist://127.0.0.1:PORT/exist/xmlrpc</code>.
 *
 * <pre>ExistServer [port [data directory]]    (defaults: 8089, target/exist-data)</pre>
 */
public final class ExistServer {

  private ExistServer() {
  }

  /**
   * Starts the database and the XML-RPC server.
   *
   * @param port The port, 0 for a free one (see {@link ServerConnector#getLocalPort()}).
   * @param data The data directory, created if missing.
   * @return The running server.
   */
  public static Server start(int port, Path data) throws Exception {
    Files.createDirectories(data);
    Path conf = data.resolve("conf.xml");
    Files.writeString(conf, Files.readString(Path.of("stubs", "exist-conf.xml"))
        .replace("${data}", data.toAbsolutePath().toString()));
    DatabaseImpl database = new DatabaseImpl();
    database.setProperty("create-database", "true");
    database.setProperty("configuration", conf.toAbsolutePath().toString());
    database.getCollection("exist:///db", "admin", "").close();
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/exist");
    ServletHolder rpc = new ServletHolder(new RpcServlet());
    rpc.setInitParameter("enabledForExtensions", "true");
    rpc.setInitParameter("useDefaultUser", "true");
    context.addServlet(rpc, "/xmlrpc/*");
    server.setHandler(context);
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
        Path.of(args.length > 1 ? args[1] : "target/exist-data"));
    System.out.println("eXist serves xmldb:exist://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0])
        .getLocalPort() + "/exist/xmlrpc");
    server.join();
  }
}
