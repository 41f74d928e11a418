// Stand-in for the national ranking server that regrecord and canvas.ShowRanking call, which
// can't be had here. It answers /php/reglinesw.php and /php/sclines.php for any host name, so the
// emulator reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
// Registrations live in memory only. Start: java stubs/RankingServer.java [PORT] (default 8080)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RankingServer {
    static final class Entry {
        String name, key, comment;
        int score;
    }

    static final Map<String, Entry> entries = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/php/reglinesw.php", ex -> answer(ex, register(ex.getRequestURI().getRawQuery())));
        server.createContext("/php/sclines.php", ex -> answer(ex, ranking()));
        server.start();
        System.out.println("ranking stand-in on 127.0.0.1:" + port);
    }

    /** 0 new name, 1 score kept or raised, 2 and a message for another key, 9 a bad request. */
    static synchronized String register(String query) {
        Map<String, String> p = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), Charset.forName("Shift_JIS")));
            }
        }
        String name = p.get("p"), key = p.get("l");
        int score;
        try {
            score = Integer.parseInt(p.get("s"));
        } catch (NumberFormatException e) {
            return "9";
        }
        if (name == null || name.isEmpty() || key == null || key.isEmpty()) {
            return "9";
        }
        Entry e = entries.get(name);
        if (e == null) {
            e = new Entry();
            e.name = name;
            e.key = key;
            e.score = score;
            e.comment = p.getOrDefault("c", "");
            entries.put(name, e);
            return "0";
        }
        if (!e.key.equals(key)) {
            return "2This name is taken: check your key.";
        }
        if (score > e.score) {
            e.score = score;
            e.comment = p.getOrDefault("c", "");
        }
        return "1";
    }

    static synchronized String ranking() {
        List<Entry> list = new ArrayList<>(entries.values());
        list.sort((a, b) -> b.score - a.score);
        StringBuilder page = new StringBuilder("LinesSA ranking\n");
        for (int i = 0; i < list.size(); i++) {
            Entry e = list.get(i);
            page.append(i + 1).append(". ").append(e.name).append(' ').append(e.score).append(' ').append(e.comment).append('\n');
        }
        return page.toString();
    }

    static void answer(HttpExchange ex, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
