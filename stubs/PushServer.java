/*
 * Stand-in for the push server, which can't be had here. Not the real server: it serves only the
 * two requests the library sends, on 127.0.0.1, from a data file.
 *
 *   java stubs/PushServer.java PORT DATAFILE      (PORT 0 picks a free one; the first line printed
 *                                                  gives the URL)
 *
 * DATAFILE has a line per inbox message: APP_KEY MESSAGE_ID read|unread. The app keys in it are
 * the known ones; any other or none gets 403.
 *   GET /inbox/badge?app_key=K   -> {"badge": N}, N the unread lines of K
 *   GET /loyalty/token?app_key=K -> {"token": "..."}, a fresh random token each time
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;

public class PushServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Path dataFile;

    public static void main(String[] args) throws IOException {
        dataFile = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/inbox/badge", exchange -> {
            String appKey = appKey(exchange);
            long unread = 0;
            for (String line : Files.readAllLines(dataFile)) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length == 3 && fields[0].equals(appKey) && fields[2].equals("unread")) {
                    unread++;
                }
            }
            reply(exchange, appKey, "{\"badge\": " + unread + "}");
        });
        server.createContext("/loyalty/token", exchange -> {
            byte[] token = new byte[16];
            RANDOM.nextBytes(token);
            reply(exchange, appKey(exchange), "{\"token\": \"" + HexFormat.of().formatHex(token) + "\"}");
        });
        server.start();
        System.out.println("PushServer listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** The app_key query parameter when the data file knows it, else null. */
    private static String appKey(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("app_key=")) {
                String key = parameter.substring("app_key=".length());
                for (String line : Files.readAllLines(dataFile)) {
                    if (line.trim().startsWith(key + " ")) {
                        return key;
                    }
                }
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, String appKey, String body) throws IOException {
        byte[] bytes = (appKey == null ? "{\"error\": \"unknown app key\"}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(appKey == null ? 403 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
