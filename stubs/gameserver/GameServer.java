// Stand-in for the game's web services, which can't be reached from here: a small HTTP server on
// this machine that answers the force-update check and the user status, with values that its
// caller sets, and takes the purchase service's reports, keeping each one it accepts.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves three JSON endpoints on localhost from one HttpServer: /forceupdate returns the version
 * pair set by setVersions, /userstatus/{id} looks the id up in names given to setUser and answers
 * 404 when absent, and /purchase parses a URL-encoded form, rejecting with 400 the first of
 * profileID, SKU, orderID or token that is missing or empty, else keeping it for purchases().
 */
public class GameServer {
    public static final int PORT = 8642;

    private final HttpServer server;
    private volatile int version = 1;
    private volatile int minVersion = 1;
    private final Map<String, String> userNames = new ConcurrentHashMap<>();
    private final List<Map<String, String>> purchases = new CopyOnWriteArrayList<>();

    private GameServer(HttpServer server) {
        this.server = server;
    }

    /** Starts answering on localhost at PORT: /forceupdate, /userstatus/{profile id} and /purchase. */
    public static GameServer start() throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        GameServer gameServer = new GameServer(httpServer);
        httpServer.createContext("/forceupdate", exchange ->
                gameServer.answer(exchange, 200, "{\"version\": " + gameServer.version
                        + ", \"minVersion\": " + gameServer.minVersion + "}"));
        httpServer.createContext("/userstatus/", exchange -> {
            String profileId = exchange.getRequestURI().getPath().substring("/userstatus/".length());
            String userName = gameServer.userNames.get(profileId);
            if (userName == null) {
                gameServer.answer(exchange, 404, "{\"error\": \"unknown profile\"}");
            } else {
                gameServer.answer(exchange, 200, "{\"username\": \"" + userName + "\"}");
            }
        });
        httpServer.createContext("/purchase", exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                int equals = field.indexOf('=');
                if (equals > 0) {
                    form.put(URLDecoder.decode(field.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(field.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
            for (String required : new String[] {"profileID", "SKU", "orderID", "token"}) {
                if (form.getOrDefault(required, "").isEmpty()) {
                    gameServer.answer(exchange, 400, "{\"error\": \"missing " + required + "\"}");
                    return;
                }
            }
            gameServer.purchases.add(form);
            gameServer.answer(exchange, 200, "{\"status\": \"accepted\"}");
        });
        httpServer.start();
        return gameServer;
    }

    public void setVersions(int version, int minVersion) {
        this.version = version;
        this.minVersion = minVersion;
    }

    public void setUser(String profileId, String userName) {
        userNames.put(profileId, userName);
    }

    /** The purchase reports accepted so far, each the form that was POSTed, oldest first. */
    public List<Map<String, String>> purchases() {
        return purchases;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
