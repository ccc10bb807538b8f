/*
 * Stand-in for the priravan servlet container, which is a host program not rebuilt here. It takes
 * the options that PriravanMain hands on and serves the war with embedded Jetty 9.4. Of the
 * settings it only acts on --warfile, --prefix, --httpPort and --httpListenAddress.
 */
package priravan;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

public class Launcher {

    /**
     * Reads the options from --confUrl, then from the command line, and serves the war.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> commandLine = new LinkedHashMap<String, String>();
        putOptions(commandLine, args);
        Map<String, String> options = new LinkedHashMap<String, String>();
        if (commandLine.containsKey("confUrl")) {
            putOptions(options, readLines(commandLine.get("confUrl")));
        }
        options.putAll(commandLine);

        String warfile = options.remove("warfile");
        String prefix = options.containsKey("prefix") ? options.remove("prefix") : "/";
        int httpPort = Integer.parseInt(options.containsKey("httpPort") ? options.remove("httpPort") : "8080");
        String host = options.remove("httpListenAddress");
        options.remove("confUrl");
        if (!options.isEmpty()) {
            System.out.println("Not handled by this stand-in: " + options.keySet());
        }

        // The same work folder as PriravanMain's, whose tmp/ it empties on each start.
        String workDir = System.getProperty("notesWebServerDir", System.getProperty("user.dir") + "/.priravan");
        Thread.currentThread().setContextClassLoader(Launcher.class.getClassLoader());
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(httpPort);
        server.addConnector(connector);
        WebAppContext context = new WebAppContext(warfile, prefix);
        context.setTempDirectory(new File(workDir, "tmp"));
        server.setHandler(context);
        server.start();
        System.out.printf("Serving %s at http://%s:%d%s\n", warfile, host == null ? "0.0.0.0" : host, httpPort, prefix);
        server.join();
    }

    /**
     * Puts each "--name value" pair into options, a later value replacing an earlier one.
     */
    private static void putOptions(Map<String, String> options, String[] args) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].startsWith("--")) {
                options.put(args[i].substring(2), args[++i]);
            }
        }
    }

    /**
     * Returns the lines of the resource at url.
     */
    private static String[] readLines(String url) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
        try {
            return reader.lines().toArray(String[]::new);
        } finally {
            reader.close();
        }
    }
}
