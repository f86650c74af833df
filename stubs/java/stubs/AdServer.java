/*
 * Stand-in for the cross-promo ad server (https://ctrl-ads.adservice.example/api/crosspromo/load),
 * a service that is not rebuilt here. It answers one ad of its small catalogue
 * (stubs/adserver/catalogue.json) for the requested ad unit and orientation, with the page of
 * stubs/adserver/template.html, or an empty body (no fill) for what the catalogue lacks. Under
 * /media/ it serves the files of stubs/adserver/media/, the ads' placeholder video and icon.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdServer {

    public static final String HOST = "ctrl-ads.adservice.example";
    private static final Path DATA = Paths.get("stubs", "adserver");

    /** Each request received: its sdk-key header, then its body. */
    public static final List<String[]> requests = new CopyOnWriteArrayList<>();
    /** How long each answer is held back, for a test that needs a fetch to be slow. */
    public static volatile long delayMillis;

    private AdServer() {
    }

    /** Starts the ad server on a free port of 127.0.0.1 and routes its host there. */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/api/crosspromo/load", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new String[] {exchange.getRequestHeaders().getFirst("sdk-key"), body});
            String answer = "";
            try {
                JSONObject ad = findAd(new JSONObject(body));
                if (ad != null) {
                    answer = ad.put("media_url", base + ad.getString("media_url"))
                            .put("app_icon", base + ad.getString("app_icon"))
                            .put("ad_template", Files.readString(DATA.resolve("template.html"))).toString();
                }
                Thread.sleep(delayMillis);
            } catch (JSONException | InterruptedException e) {
                throw new IOException(e);
            }
            send(exchange, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/media/", exchange -> {
            Path file = DATA.resolve("media").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            send(exchange, file.toString().endsWith(".mp4") ? "video/mp4" : "image/png", Files.readAllBytes(file));
        });
        server.start();
        Loopback.route(HOST, server.getAddress().getPort());
        return server;
    }

    private static JSONObject findAd(JSONObject request) throws IOException, JSONException {
        JSONArray catalogue = new JSONArray(Files.readString(DATA.resolve("catalogue.json")));
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject ad = catalogue.getJSONObject(i);
            if (ad.getString("ad_unitid").equals(request.optString("ad_unitid"))
                    && ad.getString("orientation").equals(request.optString("orientation"))) {
                return ad;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
