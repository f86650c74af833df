/*
 * Stand-in for the mod panel (https://panel.modsite.example/build/), a server that can't be had
 * here. It takes the POSTed {"app_url": "..."} and answers, as plain text, the latest mod version
 * that its table lists for that app URL, or NotFound. The table is read on every request.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ModPanel {

    public static final String HOST = "panel.modsite.example";

    private ModPanel() {
    }

    /** Starts the panel on a free port of 127.0.0.1 and routes its host there. */
    public static HttpServer start(Path table) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/build/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            try {
                answer = latestVersion(table, new JSONObject(body).optString("app_url"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        Loopback.route(HOST, server.getAddress().getPort());
        return server;
    }

    /** Each line of the table: an app URL, white space, its latest mod version. # starts a comment. */
    private static String latestVersion(Path table, String appUrl) throws IOException {
        for (String line : Files.readAllLines(table, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2 && !fields[0].startsWith("#") && fields[0].equals(appUrl)) {
                return fields[1];
            }
        }
        return "NotFound";
    }
}
