/*
 * A plain stand-in for the game's score server (www.games.example/submitscore.php), which can't
 * be had here; it is not that server. It keeps the highest score it receives while it runs and
 * answers each POST with it. The emulator reaches it as its HTTP proxy, so it takes
 * request lines in absolute form too. JDK only:
 *
 *     java stubs/ScoreServer.java [port]        (port 8080 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ScoreServer {

    private static Integer highest;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/submitscore.php", ScoreServer::submit);
        server.start();
        System.out.println("Score server stand-in on 127.0.0.1:" + port);
    }

    private static void submit(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        int status = 200;
        String answer;
        synchronized (ScoreServer.class) {
            try {
                int score = Integer.parseInt(form.get("score"));
                highest = highest == null ? score : Math.max(highest, score);
            } catch (NumberFormatException e) {
                status = 400;
            }
            answer = highest == null ? "" : String.valueOf(highest);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " imei="
                + form.get("imei") + " name=" + form.get("name") + " score=" + form.get("score") + " -> " + status);
        byte[] reply = answer.getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
