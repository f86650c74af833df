/*
 * Stand-in network for runs and tests: sends the code's https endpoints, whose URLs stay as
 * written, to the stand-in servers on 127.0.0.1 (plain http), host by host. Hosts not routed here
 * go to the JDK's own https handler.
 */
package stubs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class Loopback {

    private static final String PREFIX = "stubs.loopback.";

    private Loopback() {
    }

    /** From now on, https://host/... goes to http://127.0.0.1:port/... */
    public static synchronized void route(String host, int port) throws MalformedURLException {
        // Kept in system properties: the JVM's one URL handler factory outlives any class loader.
        if (System.getProperty(PREFIX + "installed") == null) {
            URL jdkHttps = new URL("https://127.0.0.1/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String port = System.getProperty(PREFIX + url.getHost());
                    return port == null ? new URL(jdkHttps, url.toExternalForm()).openConnection()
                            : new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection();
                }
            });
            System.setProperty(PREFIX + "installed", "true");
        }
        System.setProperty(PREFIX + host, Integer.toString(port));
    }

    /** Routes the host to a port that nothing listens on: its connections are refused. */
    public static void routeNowhere(String host) throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        route(host, port);
    }
}
