/*
 * Stand-in for the game's online score server, which this project cannot have. It is not the real
 * server: it keeps the posted aliases and scores in memory for as long as it runs. The game posts
 * userid, alias, puntuacion (the score) and bookkeeping, form-encoded, to the URL written in the
 * code; pointed at this process as its HTTP proxy (http.proxyHost 127.0.0.1, http.proxyPort), the
 * emulator sends that request here. The reply is "ALIAS;best;rank": the alias and score of the best
 * entry held so far, then the rank of the posted score among all posted scores.
 *
 * Run: java stubs/ScoreServer.java [port]   (default 8642). Each request is logged on one line.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    private static final List<String> aliases = new ArrayList<>();
    private static final List<Integer> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("score server stand-in listening on 127.0.0.1:" + port);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
            }
        }
        String alias = form.getOrDefault("alias", "");
        int score;
        try {
            score = Integer.parseInt(form.getOrDefault("puntuacion", ""));
        } catch (NumberFormatException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        aliases.add(alias);
        scores.add(score);
        int best = 0;
        int rank = 1;
        for (int i = 0; i < scores.size(); i++) {
            if (scores.get(i) > scores.get(best)) {
                best = i;
            }
            if (scores.get(i) > score) {
                rank++;
            }
        }
        // The game reads exactly five alias characters before the separator.
        String bestAlias = (aliases.get(best) + "     ").substring(0, 5);
        byte[] reply = (bestAlias + ";" + scores.get(best) + ";" + rank).getBytes(StandardCharsets.ISO_8859_1);
        System.out.println("POST " + exchange.getRequestURI() + " userid=" + form.get("userid") + " alias=" + alias
                + " score=" + score + " bookkeeping=" + form.get("bookkeeping") + " -> " + new String(reply, StandardCharsets.ISO_8859_1));
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
