/*
 * Stand-in for the ad measurement server
 * (https://ctrl-stats.adservice.example/api/admeasurement/adevent), a service that is not rebuilt
 * here: it records each event it is sent and answers 200.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Measurement {

    public static final String HOST = "ctrl-stats.adservice.example";

    /** Each event received, as the JSON body it came in. */
    public static final List<JSONObject> events = new CopyOnWriteArrayList<>();

    private Measurement() {
    }

    /** Starts the measurement server on a free port of 127.0.0.1 and routes its host there. */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/admeasurement/adevent", exchange -> {
            try {
                events.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        Loopback.route(HOST, server.getAddress().getPort());
        return server;
    }
}
